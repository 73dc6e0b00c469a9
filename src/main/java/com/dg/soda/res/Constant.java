/*
 * Interface field, so CONTENT_AUTHORITY is implicitly public, static and final.
 */
package com.dg.soda.res;

public interface Constant {
    String CONTENT_AUTHORITY = "com.dg.soda";
}
