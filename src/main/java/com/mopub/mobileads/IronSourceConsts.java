/*
 * Package-private string constants: an adapter version and name, plus two key strings.
 */
package com.mopub.mobileads;

class IronSourceConsts {
    final static String AdapterVersion = "2.5.1";
    final static String AdapterName = "Mopub";
    final static String ironSourceAdNetworkId = "ironsrc_id";
    final static String AppKey = "appKey";
}
