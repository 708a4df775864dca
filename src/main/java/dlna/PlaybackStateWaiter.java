/*
 * Polls a device's transport state until it matches an expected playback action, a deadline
 * passes, or the caller asks to stop. waitForEvent fetches the state through the injected
 * function, normalizes it and checks it with matchesEvent. On a match it returns an event;
 * otherwise it checks the deadline and sleeps for the poll interval before retrying. Clock and
 * sleep are injected, with System.currentTimeMillis and Thread.sleep as the defaults.
 */
package dlna;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class PlaybackStateWaiter {
  /**
   * The same two states the bridge maps to STOP.
   */
  public static final Set<String> stoppedStates = new LinkedHashSet<>(Arrays.asList("STOPPED", "NO_MEDIA_PRESENT"));
  public final Function1<DlnaDevice, String> fetchTransportState;
  public final Function0<Long> nowMs;
  public final Function1<Long, Unit> sleepMs;
  public final long timeoutMs;
  public final long pollIntervalMs;

  public PlaybackStateWaiter(
      Function1<DlnaDevice, String> fetchTransportState,
      Function0<Long> nowMs,
      Function1<Long, Unit> sleepMs,
      long timeoutMs,
      long pollIntervalMs) {
    this.fetchTransportState = fetchTransportState;
    this.nowMs = nowMs;
    this.sleepMs = sleepMs;
    this.timeoutMs = timeoutMs;
    this.pollIntervalMs = pollIntervalMs;
    // A zero timeout is allowed and gives at most one state check before returning null.
    if (timeoutMs < 0L) {
      throw new IllegalArgumentException("timeoutMs must be >= 0");
    }
    if (pollIntervalMs <= 0L) {
      throw new IllegalArgumentException("pollIntervalMs must be > 0");
    }
  }

  // Bits of defaultsMask select the default for nowMs, sleepMs, timeoutMs and pollIntervalMs
  public PlaybackStateWaiter(
      Function1<DlnaDevice, String> fetchTransportState,
      Function0<Long> nowMs,
      Function1<Long, Unit> sleepMs,
      long timeoutMs,
      long pollIntervalMs,
      int defaultsMask,
      DefaultConstructorMarker marker) {
    // For example defaultsMask 0x18 keeps the given clock and sleep but uses a 5000 ms timeout and
    // a 400 ms interval.
    this(fetchTransportState,
        (defaultsMask & 2) != 0 ? CurrentTimeSupplier.INSTANCE : nowMs,
        (defaultsMask & 4) != 0 ? (Function1<Long, Unit>) PlaybackStateWaiter::sleepFor : sleepMs,
        (defaultsMask & 8) != 0 ? 5_000L : timeoutMs,
        (defaultsMask & 0x10) != 0 ? 400L : pollIntervalMs);
  }

  /**
   * Default sleep; any exception from Thread.sleep, including InterruptedException, is rethrown
   * unchanged rather than wrapped.
   */
  public static final Unit sleepFor(long millis) {
    try {
      Thread.sleep(millis);
      return Unit.INSTANCE;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final DlnaPlaybackEvent waitForEvent(
      String deviceId,
      DlnaDevice device,
      PlaybackAction expectedEventType,
      Function0<Boolean> shouldContinue) {
    // The deadline is fixed once at entry; e.g. start 1000 with timeout 5000 gives 6000, and with
    // exact 400 ms sleeps the state is fetched 14 times before null.
    long deadline = nowMs.invoke() + timeoutMs;

    // shouldContinue is checked before each fetch, so returning false ends the wait with null,
    // even before the first poll.
    while (shouldContinue.invoke()) {
      String state = normalizeState(fetchTransportState.invoke(device));

      // The match is checked before the deadline, so a match on the last poll, taken after the
      // deadline, still counts.
      if (matchesEvent(expectedEventType, state)) {
        return new DlnaPlaybackEvent(deviceId, expectedEventType);
      }

      if (nowMs.invoke() >= deadline) {
        return null;
      }

      // Time spent fetching adds to each cycle, so fewer polls than timeout divided by interval
      // may happen.
      sleepMs.invoke(pollIntervalMs);
    }

    return null;
  }

  /**
   * A null state never matches, since equals on a literal and contains on the set both return
   * false for null.
   */
  public final boolean matchesEvent(PlaybackAction expected, String state) {
    switch (expected) {
      case PLAY:
        return "PLAYING".equals(state);
      case PAUSE:
        return "PAUSED_PLAYBACK".equals(state);
      case STOP:
        return stoppedStates.contains(state);
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Same trimming and Locale.US upper-casing as the bridge's parseState, but keeps the string: "
   * paused_playback " becomes "PAUSED_PLAYBACK" and blank becomes null.
   */
  public final String normalizeState(String raw) {
    if (raw != null) {
      String value = StringsKt.trim(raw).toString();
      if (value.length() > 0) {
        return value.toUpperCase(Locale.US);
      }
    }
    return null;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable propagates as is; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }

  /**
   * Kotlin function object whose invoke returns System.currentTimeMillis, used as the default
   * clock.
   */
  public static final class CurrentTimeSupplier extends FunctionReferenceImpl implements Function0 {
    public static final CurrentTimeSupplier INSTANCE = new CurrentTimeSupplier();

    public CurrentTimeSupplier() {
      super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
      return System.currentTimeMillis();
    }
  }
}
