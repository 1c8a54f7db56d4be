/*
 * Links dynamic call sites and constants by invoking bootstrap method handles, and keeps each
 * outcome in one of three shared slots. keep stores a value or a linkage error once per slot, and
 * get then returns that value or rethrows that error on every use. site and constant wrap any
 * non-Error failure in BootstrapMethodError.
 */
package io.github.telsaza.spatial

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Holds the outcome of linking one cell: the linked value or the error to rethrow on every use.
private class LinkageCell(
    val value: Any?,
    val error: LinkageError?
) {
    /**
     * The stored error is thrown each time, so a failed link fails the same way on every use.
     */
    fun get(): Any? {
        if (error != null) {
            throw error
        }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<LinkageCell>(3)

        // The first outcome stored for a cell wins; later ones are discarded.
        fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
            // compareAndSet only fills an empty slot, and the read that follows makes every racing
            // caller return the cell that won.
            cells.compareAndSet(cell, null, LinkageCell(value, error))
            return cells.get(cell)
        }

        fun site(bootstrap: MethodHandle, vararg args: Any): Any {
            try {
                val site = bootstrap.invokeWithArguments(*args)
                if (site !is CallSite) {
                    throw ClassCastException()
                }
                // args[2] is the requested type, so a site whose target type differs is rejected.
                if (!site.target.type().equals(args[2])) {
                    throw WrongMethodTypeException()
                }
                return site
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg args: Any): Any? {
            try {
                // The handle must take at least two arguments, with a lookup first.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                // The identity handle for the class in args[2] converts the bootstrap result to
                // that class. A result that does not fit throws, and the throw is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }
        }

        /**
         * Later checks override earlier ones, so a NoSuchMethodException becomes
         * NoSuchMethodError, and an unmatched type stays IncompatibleClassChangeError.
         */
        fun failure(error: ReflectiveOperationException): LinkageError {
            val existing = error.cause
            if (existing is LinkageError) {
                return existing
            }

            var linkage: LinkageError = IncompatibleClassChangeError(error.message)
            if (error is IllegalAccessException) {
                linkage = IllegalAccessError(error.message)
            }
            if (error is NoSuchMethodException) {
                linkage = NoSuchMethodError(error.message)
            }
            if (error is NoSuchFieldException) {
                linkage = NoSuchFieldError(error.message)
            }
            // The original cause is kept if there is one, else the reflective exception itself.
            linkage.initCause(existing ?: error)
            return linkage
        }

        // Rethrows any throwable unchanged; the return type only lets callers write `throw pass(e)`.
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T
    }
}
