/*
 * Operations Assistant pushes after CommandType.Assistant in a request Variable.
 */
package com.bralaro;

enum AssistantCommand {
	Login,
	Verify,
	Enroll, 
	VerifyAny,
	VerifyMulti,
	LoginAny, 
	ViewFQEFile
}
