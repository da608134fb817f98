// Stand-in for the Adjust SDK's log levels (attribution service).
package com.adjust.sdk;

public enum LogLevel {
    INFO, SUPRESS
}
