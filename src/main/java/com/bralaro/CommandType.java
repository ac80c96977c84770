/*
 * Top-level category pushed first into a request Variable, for example Assistant.
 */
package com.bralaro;

public enum CommandType {
    DeviceManagement, Biometrics, EventCode, Crypto, SocialNetwork, Assistant
}
