package SelveVik;

// The OpenPGP helpers of PgpUtils, under the name some packet classes call them by.
class Preferences2 extends PgpUtils
{
}
