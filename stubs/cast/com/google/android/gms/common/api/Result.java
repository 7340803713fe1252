// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
