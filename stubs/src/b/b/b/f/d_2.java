package b.b.b.f;

import java.io.IOException;

/**
 * Stand-in for Firebase encoders' ObjectEncoderContext (scrambled name as the datatransport encoders use it):
 * b = add(name, int), e = add(name, Object).
 */
public interface d_2 {
    d_2 b(String name, int value) throws IOException;

    d_2 e(String name, Object value) throws IOException;
}
