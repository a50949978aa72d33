package com.bradato.sdk.client.streaming;

public class StreamingFacetResponse {
}
