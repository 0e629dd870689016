// Stand-in for the MSA device-id SDK (com.bun.*, not served by any registry), as linked by com.appsflyer:oaid.
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
