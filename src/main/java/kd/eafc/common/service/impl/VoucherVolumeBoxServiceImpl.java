package kd.eafc.common.service.impl;

/**
 * Service of the voucher volume boxes. The box pages log under this class's name.
 */
public class VoucherVolumeBoxServiceImpl {
}
