package com.vivo.push.restructure.a;

/**
 * The message that a chain of message nodes carries.
 */
public class a_2 {
}
