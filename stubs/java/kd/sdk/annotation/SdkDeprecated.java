// Stand-in for the host platform's SdkDeprecated.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
