import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * This machine has no audio line. Once a test turns it on, this mixer hands out clips that only
 * note "clip start" and "clip stop", clips numbered in the order they were asked for.
 */
public class TestMixer extends MixerProvider {
    /**
     * Game threads add calls while tests read them, so the list is synchronized.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * This is set by the test thread and read wherever the game asks AudioSystem for mixers.
     */
    static volatile boolean on;

    private static int clips;

    /**
     * The class is subclassed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {
    };

    private static Object proxy(final Class<?> type, final InvocationHandler handler) {
        return Proxy.newProxyInstance(TestMixer.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** The zero value of a method's return type: false, 0 or null. */
    private static Object zero(final Class<?> type) {
        // A one-element primitive array gives the type's default value. A proxy returning null for
        // a primitive type throws NullPointerException, so null is kept for void and object types.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        // When off there is no mixer, so the game sees no audio line, as on a machine without one.
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(final Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, (mixer, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    // Only clips are supported.
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getMaxLines":
                    // NOT_SPECIFIED means no limit on lines.
                    return AudioSystem.NOT_SPECIFIED;
                case "getLine":
                    // Clips are numbered in the order getLine is called, from 0.
                    final int clip = clips++;
                    return proxy(Clip.class, (line, call, values) -> {
                        if (call.getName().equals("start") || call.getName().equals("stop")) {
                            calls.add(clip + " " + call.getName());
                        }
                        // Open, close and every other clip call do nothing.
                        return zero(call.getReturnType());
                    });
                default:
                    return zero(method.getReturnType());
            }
        });
    }
}
