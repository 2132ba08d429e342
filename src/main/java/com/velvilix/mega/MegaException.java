/*
 * Unchecked exception that carries an error message to account listeners.
 */
package com.velvilix.mega;

/**
 * 错误时的异常类
 */
public final class MegaException extends RuntimeException {

    /**
     * 空构造
     */
    public MegaException() {

    }

    /**
     * 错误原因
     *
     * @param detailMessage 错误原因
     */
    public MegaException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * 异常实体
     *
     * @param throwable 异常实体
     */
    public MegaException(final Throwable throwable) {
        super(throwable);
    }

    @Override
    public final String toString() {
        // Returns null after the no-argument constructor; with a Throwable, the message is the
        // cause's toString.
        return getMessage();
    }
}
