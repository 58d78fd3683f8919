/*
 * Stand-in for the Sunmi printer service's result callback; AidlUtil passes none.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
