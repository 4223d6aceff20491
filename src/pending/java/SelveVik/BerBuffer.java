package SelveVik;

class BerBuffer {
}
