/*
 * Common abstract supertype that lets ManagerFactory keep every manager kind in one map.
 */
package com.leo.privacyshare.manager;

/**
 * @summary 管理类基类
 */
public abstract class BaseManager {

    protected BaseManager() {
    }
}
