// Stand-in for the Amazon Appstore SDK (com.amazon.device:amazon-appstore-sdk), under the name the code
// uses: SDK constants.
package f1;

public final class a_2 {
    public static int a;
}
