/*
 * Base for builders that turn one untyped data object into a T.
 */
package com.zalmevel.dev.tools.redis.command.cli;

public abstract class Builder<T> {

    public abstract T build(Object data);
}
