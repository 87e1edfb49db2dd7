// Stand-in for Mojang DataFixerUpper's DataResult: the result of encoding or decoding, a value or an error.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String message;

    private DataResult(R value, String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * The supplier is called at once here, whereas the library calls it only when the message is
     * read; errors here never hold a partial result.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message.get());
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error message, if this is an error. */
    public Optional<String> errorMessage() {
        return Optional.ofNullable(message);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message);
        return value;
    }

    /**
     * Returns null on error, not the library's Optional.
     */
    public R resultOrPartial(Consumer<String> onError) {
        if (message != null) onError.accept(message);
        return value;
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return message != null ? (DataResult<U>) this : success(function.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return message != null ? (DataResult<U>) this : function.apply(value);
    }

    public DataResult<R> mapError(Function<String, String> function) {
        return message == null ? this : new DataResult<>(null, function.apply(message));
    }

    @Override
    public String toString() {
        return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message + "']";
    }
}
