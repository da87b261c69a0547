/*
 * Declares an empty abstract class; it has no fields or methods.
 */
package com.cocos.game.pag;

public abstract class PagBufferPool {
}
