/*
 * A serializable callback that is handed one Receivable page on each onPage call.
 */
package app.cache.store;

import app.model.Receivable;

import java.io.Serializable;

public interface PageCallback extends Serializable {

    void onPage(Receivable page);
}
