/*
 * Selects how RequestFactory queues a request; only Remote submits anything.
 */
package com.bralaro;

enum RequestProtocol
{
    Remote,
    Local
}
