package com.vivo.push.restructure.a.a;

/**
 * The listener that a message node is built with.
 */
interface j extends i {
}
