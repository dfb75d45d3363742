/*
 * Immutable result of a bootstrap call: device, service and relay fields that requestBootstrap
 * requires to be non-blank, plus serviceName and publicHostname, which may be blank.
 */
package com.veldavel.minecraft;

final class Bootstrap {
    final String deviceId;
    final String serviceId;
    final String relayUrl;
    final String relayToken;
    final String serviceName;
    final String publicHostname;

    Bootstrap(String deviceId, String serviceId, String relayUrl, String relayToken, String serviceName, String publicHostname) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.relayUrl = relayUrl;
        this.relayToken = relayToken;
        this.serviceName = serviceName;
        this.publicHostname = publicHostname;
    }
}
