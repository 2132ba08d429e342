/*
 * Holds a reference to the Facebook login service for its web callbacks.
 */
package com.velvilix.mega.internal.account.facebook;

public final class FacebookServiceHolder
{

    FacebookLoginService service;

    protected FacebookServiceHolder(FacebookLoginService service)
    {
        this.service = service;
    }
}
