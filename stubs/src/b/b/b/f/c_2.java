package b.b.b.f;

import java.io.IOException;

/**
 * Stand-in for Firebase encoders' ObjectEncoder (scrambled name as the datatransport encoders use it):
 * writes one object's fields into the encoder context.
 */
public interface c_2<T> {
    void a(Object object, Object encoderContext) throws b_2, IOException;
}
