package com.galvevo.SRdemo;

/**
 * The renderers construct one; nothing else is called on it.
 */
public class SR {
}
