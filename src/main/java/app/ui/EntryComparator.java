/*
 * Picks one comparison by mode and casts both arguments to the type that mode expects, so the list
 * being sorted must hold only that type. The IP modes turn each string into a sortable number with
 * ipKey and fall back to String order on a tie. The domain modes walk labels from the right in
 * compareDomains. Any mode not listed compares AppInfo labels.
 */
package app.ui;

import java.util.Comparator;

/**
 * The app's comparator, one mode per order: 3 AccessRule by priority (lowest first), 4 and 6
 * IP/CIDR strings by address then prefix, 5 and 7 domain strings label by label from the top
 * level down, 8 AppInfo by label.
 */
public final class EntryComparator implements Comparator {
    public final int mode;

    public EntryComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 3:
                return Integer.compare(((AccessRule) a).priority, ((AccessRule) b).priority);
            case 4:
            case 6: {
                long ka = ipKey((String) a), kb = ipKey((String) b);
                if (ka != kb) {
                    return ka < kb ? -1 : 1;
                }
                // Equal keys include two unparsable strings, both Long.MAX_VALUE, which then fall
                // back to String order.
                return ((String) a).compareTo((String) b);
            }
            case 5:
            case 7:
                return compareDomains((String) a, (String) b);
            default:
                // This comparison is case-sensitive, and a null label throws.
                return ((AppInfo) a).label.compareTo(((AppInfo) b).label);
        }
    }

    // Address and prefix packed into one number; a string that is not a.b.c.d[/n] sorts last.
    private static long ipKey(String s) {
        try {
            int p = s.indexOf('/');
            long prefix = p == -1 ? 32 : Integer.parseInt(s.substring(p + 1));
            String[] parts = (p == -1 ? s : s.substring(0, p)).split("\\.");
            if (parts.length != 4 || prefix < 0 || prefix > 32) {
                return Long.MAX_VALUE;
            }
            long v = 0;
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return Long.MAX_VALUE;
                }
                v = (v << 8) | octet;
            }
            return (v << 6) | prefix;
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    // "b.com" < "a.b.com" < ".a.b.com" < "c.com": a parent comes before its subdomains.
    private static int compareDomains(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        int i = x.length - 1, j = y.length - 1;
        // Labels are compared from the right and ignoring case; "a.example.org" against
        // "b.example.com" is decided at "org" against "com".
        for (; i >= 0 && j >= 0; i--, j--) {
            int c = x[i].compareToIgnoreCase(y[j]);
            if (c != 0) {
                return c;
            }
        }
        // All shared labels matched, so the name with labels left over is the subdomain and sorts
        // after the other.
        if (i != j) {
            return i < j ? -1 : 1;
        }
        // Names with the same labels, differing only in case or a trailing dot (split drops the
        // trailing empty label), are ordered by exact string.
        return a.compareTo(b);
    }
}
