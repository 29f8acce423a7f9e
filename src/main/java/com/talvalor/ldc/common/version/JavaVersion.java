/*
 * Splits the version into its numbers once, in the constructor, and compareTo then compares those
 * arrays piece by piece.
 */
package com.talvalor.ldc.common.version;

/**
 * A Java runtime version such as "1.8.0_292" or "17.0.15", compared by its feature number
 * ("1.8" counts as 8), then by the numbers that follow.
 */
public class JavaVersion implements Comparable<JavaVersion> {

    private final String version;
    private final int[] parts;

    public JavaVersion(String version) {
        this.version = version;
        // Runs of non-digits separate the numbers. A string that starts with a non-digit yields an
        // empty first piece, which the loop skips.
        String[] s = version.split("[^0-9]+");
        // Drops a leading 1 only when more numbers follow: "1.8.0_292" becomes [8, 0, 292], while
        // "17.0.15" stays [17, 0, 15].
        int start = (s.length > 1 && "1".equals(s[0])) ? 1 : 0;
        int n = 0;
        int[] p = new int[s.length];
        for (int i = start; i < s.length; i++) {
            if (!s[i].isEmpty()) {
                p[n++] = Integer.parseInt(s[i]);
            }
        }
        this.parts = java.util.Arrays.copyOf(p, n);
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(JavaVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            // Missing trailing numbers count as 0, so "17" compares equal to "17.0.0".
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
