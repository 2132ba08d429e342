/*
 * Hands the result of SnsAuthApi.loginWithOAuth back to its account service: success goes to
 * loginSuccess and an error message to loginError, and each of these closes the login screen.
 */
package com.velvilix.mega.internal.account;

import com.velvilix.mega.AccountProxy;

final class CodeLoginCallback
        implements SnsAuthApi.LoginCallback
{
    CodeLoginCallback(LeoMegaAccountService service)
    {
        this.service = service;
    }

    final LeoMegaAccountService service;

    public final void onSuccess(AccountProxy accountProxy)
    {
        this.service.loginSuccess(accountProxy);
    }

    public final void onError(String errorMessage)
    {
        this.service.loginError(errorMessage);
    }
}
