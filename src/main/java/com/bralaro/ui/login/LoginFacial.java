/*
 * Login page that reuses the facial verify fragment unchanged.
 */
package com.bralaro.ui.login;

import com.bralaro.ui.verify.VerifyFacial;

public class LoginFacial extends VerifyFacial{
}
