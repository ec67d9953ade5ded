/* Stand-in for an R8-named library internal that only HttpClientFactory's merged library cases use; no job of this app constructs it. */
package unnamed;

public final class f_2 {
}
