// Stand-in for the code's hidden string decoding, which is not restored: it hands its argument back unchanged.
package ru.branora.crypto;

final class StringDecoder {

    static String decode(String s) {
        return s;
    }
}
