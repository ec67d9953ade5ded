/* Stand-in for an R8-named library internal that only ReportSender's merged library case uses; no job of this app constructs it. */
package c0;

public class f_2 {
    public int a;
}
