/*
 * Stand-in for the Tapjoy SDK: a failed content request (its contents are not read).
 */
package com.tapjoy;

/**
 * This stub carries no code or message, unlike the SDK's TJError, which carries both.
 */
public class TJError {
    TJError() {
    }
}
