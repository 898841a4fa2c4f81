package app.contract;

import android.os.Parcelable;

// what a receipt pays: an installment or an order
public interface Billable extends Parcelable {

    int getCode();
}
