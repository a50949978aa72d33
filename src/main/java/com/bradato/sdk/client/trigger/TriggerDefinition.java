package com.bradato.sdk.client.trigger;

public class TriggerDefinition {
}
