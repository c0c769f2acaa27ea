// Stand-in for the Amazon Appstore SDK (com.amazon.device:amazon-appstore-sdk), under the name the code
// uses: the purchasing service. Telling it a receipt's fulfilment result does nothing here.
package g1;

public final class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 d() {
        return instance;
    }

    public void b(String receiptId, n1.a_2 result) {
    }
}
