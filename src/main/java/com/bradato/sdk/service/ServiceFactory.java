package com.bradato.sdk.service;

public class ServiceFactory {
}
