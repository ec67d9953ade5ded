/* Stand-in for an R8-named library internal that only ReportSender's merged library case uses; no job of this app constructs it. */
package j0;

public class w {
}
