package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small ONNX model (protobuf) for the tests: input "image" float[1,224,224,3], output
 * "scores" float[1,2] = mean(image) * [scale, 1], so a brighter image gets a higher score and
 * confidence.
 */
final class TinyOnnxModel {
    private TinyOnnxModel() {
    }

    static byte[] bytes(float scale) {
        byte[] mean = node("ReduceMean", new String[] {"image"}, "mean",
                attr("axes", 7, ints(1, 2, 3)), attr("keepdims", 2, varintField(3, 0)));
        byte[] flat = node("Reshape", new String[] {"mean", "shape"}, "flat");
        byte[] scores = node("Mul", new String[] {"flat", "weights"}, "scores");
        byte[] shape = msg(concat(varintField(1, 2), varintField(2, 7), packedLongs(7, 1, 1), str(8, "shape")));
        byte[] weights = msg(concat(varintField(1, 1), varintField(1, 2), varintField(2, 1), packedFloats(4, scale, 1f), str(8, "weights")));
        byte[] graph = concat(field(1, mean), field(1, flat), field(1, scores), str(2, "tiny"),
                field(5, shape), field(5, weights),
                field(11, valueInfo("image", 1, 224, 224, 3)), field(12, valueInfo("scores", 1, 2)));
        byte[] opset = concat(str(1, ""), varintField(2, 13));
        return concat(varintField(1, 7), field(8, opset), field(7, graph));
    }

    private static byte[] node(String op, String[] inputs, String output, byte[]... attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String input : inputs)
            out.writeBytes(str(1, input));
        out.writeBytes(str(2, output));
        out.writeBytes(str(4, op));
        for (byte[] attribute : attributes)
            out.writeBytes(field(5, attribute));
        return out.toByteArray();
    }

    private static byte[] attr(String name, int type, byte[] value) {
        return concat(str(1, name), varintField(20, type), value);
    }

    private static byte[] ints(long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long v : values)
            out.writeBytes(varintField(8, v));
        return out.toByteArray();
    }

    private static byte[] valueInfo(String name, long... dims) {
        ByteArrayOutputStream shape = new ByteArrayOutputStream();
        for (long d : dims)
            shape.writeBytes(field(1, varintField(1, d)));
        byte[] tensor = concat(varintField(1, 1), field(2, shape.toByteArray()));
        return concat(str(1, name), field(2, field(1, tensor)));
    }

    private static byte[] packedLongs(int number, long... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long v : values)
            out.writeBytes(varint(v));
        return field(number, out.toByteArray());
    }

    private static byte[] packedFloats(int number, float... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (float v : values) {
            int bits = Float.floatToIntBits(v);
            for (int i = 0; i < 4; i++)
                out.write(bits >> (8 * i) & 255);
        }
        return field(number, out.toByteArray());
    }

    private static byte[] msg(byte[] b) {
        return b;
    }

    private static byte[] str(int number, String s) {
        return field(number, s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] field(int number, byte[] payload) {
        return concat(varint(number << 3 | 2), varint(payload.length), payload);
    }

    private static byte[] varintField(int number, long value) {
        return concat(varint(number << 3), varint(value));
    }

    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }
}
