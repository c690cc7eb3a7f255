/*
 * Wraps a CompletableFuture that callers complete, fail or cancel, and adds static helpers over
 * CompletionStage. thenApply builds a new Promise whose outcome follows the source stage:
 * cancellation cancels it, other failures fail it with the same exception, and success completes
 * it with the mapped value. thenCompose instead lets the stage returned by the mapper decide the
 * outcome. await blocks on a stage and rethrows checked failures as RuntimeException.
 */
package com.syvoto.ylafc.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@Deprecated
@ApiMarker
public final class Promise<TResult> {
    private final CompletableFuture<TResult> future = new CompletableFuture<>();

    @Deprecated
    @ApiMarker
    public static <TResult> CompletionStage<TResult> of(TResult result) {
        return CompletableFuture.completedFuture(result);
    }

    @Deprecated
    @ApiMarker
    public static <TResult> CompletionStage<TResult> ofSupplier(Supplier<TResult> supplier) {
        // With no executor given, supplyAsync runs the supplier on the common fork-join pool.
        return CompletableFuture.supplyAsync(supplier);
    }

    static void thenAccept(CompletionStage self, Consumer<CompletionStage> action) {
        // The stage returned by thenAccept is dropped, so nothing can observe whether the action
        // finished.
        self.thenAccept(action);
    }

    @Deprecated
    @ApiMarker
    public static <TResult, TNewResult> Promise<TNewResult> thenApply(Class<TResult> cls, CompletionStage<TResult> self,
        Function<TResult, TNewResult> mapper) {

        Promise<TNewResult> result = new Promise<>();
        // The mapper also runs with null on cancellation or failure, so it must accept null; in
        // those cases its return value is discarded.
        self.whenComplete((value, exception) -> {
            if (exception instanceof CancellationException) {
                // Notify mapper user, and cancel result future explicitly.
                mapper.apply(null);
                result.cancelInternal();
            } else if (exception != null) {
                // Notify user about exceptional completion of input future.
                mapper.apply(null);
                result.completeExceptionally(exception);
            } else {
                result.complete(mapper.apply(value));
            }
        });

        return result;
    }

    static <TResult, TNewResult> Promise<TNewResult> thenCompose(Class<TResult> cls,
        CompletionStage<TResult> self,
        Function<TResult, CompletionStage<TNewResult>> mapper) {

        Promise<TNewResult> result = new Promise<>();

        // Copies the inner stage's outcome into result, turning a CancellationException into
        // cancellation.
        BiConsumer<TNewResult, Throwable> mapperImpl = (value, exception) -> {
            if (exception instanceof CancellationException) {
                // Cancel returned result future explicitly.
                result.cancelInternal();
            } else if (exception != null) {
                result.completeExceptionally(exception);
            } else {
                result.complete(value);
            }
        };

        // The mapper runs on failure as well, with null input. The outcome of the stage it returns
        // decides the result, and the source stage's own exception is not passed on.
        self.whenComplete((value, exception) -> mapper.apply(exception != null ? null : value).whenComplete(mapperImpl));

        return result;
    }

    @Deprecated
    @ApiMarker
    public Promise() {
    }

    @Deprecated
    @ApiMarker
    public final void complete(TResult result) {
        // Only the first of complete, completeExceptionally or cancel takes effect, because
        // CompletableFuture ignores later completions.
        future.complete(result);
    }

    final void cancelInternal() {
        // cancel(true) completes the future with a CancellationException; the interrupt flag has
        // no effect on a CompletableFuture.
        future.cancel(true);
    }

    @Deprecated
    @ApiMarker
    public final void completeExceptionally(Throwable exception) {
        future.completeExceptionally(exception);
    }

    @Deprecated
    @ApiMarker
    public final void setResult(TResult value) {
        complete(value);
    }

    @Deprecated
    @ApiMarker
    public final void cancel() {
        future.cancel(true);
    }

    @Deprecated
    @ApiMarker
    public final void fail(Throwable exception) {
        future.completeExceptionally(exception);
    }

    @Deprecated
    @ApiMarker
    public final CompletionStage<TResult> getFuture() {
        return future;
    }

    @Deprecated
    @ApiMarker
    public static <TResult> TResult await(CompletionStage<TResult> self) {
        try {
            // get wraps a failure in ExecutionException, which is rethrown as the cause of a
            // RuntimeException; a cancelled stage throws CancellationException directly.
            return self.toCompletableFuture().get();
        } catch (final InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
