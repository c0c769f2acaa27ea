// Stand-in for the Amazon Appstore SDK (com.amazon.device:amazon-appstore-sdk), under the name the code
// uses: the fulfilment result of a receipt.
package n1;

public enum a_2 {
    FULFILLED, UNAVAILABLE
}
