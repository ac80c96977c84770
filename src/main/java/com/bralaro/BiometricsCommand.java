/*
 * Kinds of biometric operation, from enrolling a template to cancelling.
 */
package com.bralaro;

public enum BiometricsCommand {
	Enroll, Verify, DeleteTemplate, Cancel
}
