/*
 * Holds a reference to the Twitter login service for its callbacks.
 */
package com.velvilix.mega.internal.account.twitter;

public final class TwitterServiceHolder
{
    TwitterLoginService service;

    protected TwitterServiceHolder(TwitterLoginService service)
    {
        this.service = service;
    }

}
