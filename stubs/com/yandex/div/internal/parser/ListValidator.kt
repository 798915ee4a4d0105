// Stand-in for the Yandex DivKit type of this name: a list check.
package com.yandex.div.internal.parser

fun interface ListValidator<T> {
    fun isValid(list: List<T>): Boolean
}
