package com.yandex.div.core.expression.variables

import com.yandex.div.internal.parser.ListValidator
import kotlin.jvm.internal.FunctionAdapter

// Wraps a Kotlin function as a ListValidator, comparing instances by the wrapped function
internal class ListValidatorAdapter(private val function: (List<Any>) -> Boolean) :
    ListValidator<Any>, FunctionAdapter {
    override fun isValid(list: List<Any>): Boolean {
        return function(list)
    }

    /**
     * Exposes the wrapped lambda, which hashCode and equals read back through the functionDelegate
     * property.
     */
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Hashes the lambda so that adapters wrapping the same function share a hash code, consistent
     * with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()

    /**
     * Any object that is both a ListValidator and a FunctionAdapter and whose delegate equals this
     * function compares equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ListValidator<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

}
