package app.cache.store;

import java.io.Serializable;

/**
 * 可持久化接口
 */
public interface Snapshot extends Serializable {
}
