/*
 * Two request kinds: remote communication and local crypto.
 */
package com.bralaro;

enum RequestType
{
    RemoteCommunication,
    LocalCrypto
}
