/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package Z;

public class m_2 extends Exception {
}
