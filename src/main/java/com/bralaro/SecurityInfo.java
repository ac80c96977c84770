/*
 * Names the two key kinds: private and public.
 */
package com.bralaro;

enum SecurityInfo
{
	private_key,
    public_key
}
