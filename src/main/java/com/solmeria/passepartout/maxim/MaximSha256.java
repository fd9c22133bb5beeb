/*
 * Computes a SHA-256-style digest in Java over a message stored as an int array with one byte per
 * element. ComputeSHA256 pads the message into 64-byte blocks. Each block is expanded into a
 * rolling 16-word schedule by sha_prepareSchedule and sha_getW, and sha256_hashblock runs 64
 * rounds that update the H32 state. sha_writeResult then turns the eight state words into 32
 * output bytes, reversed if asked. All working state lives in instance fields and H32 is reset at
 * each ComputeSHA256 call, so one instance handles one computation at a time.
 */
package com.solmeria.passepartout.maxim;

public class MaximSha256 {

    private long workA, workB, workC, workD, workE, workF, workG, workH;

    /**
     * Number of words copied from SHA_256_Initial into H32 at the start of each computation.
     */
    private int SHA_256_INITIAL_LENGTH = 8;

    /**
     * Starting hash words. Negative literals are words with the top bit set; only the low 32 bits
     * of any value in this class matter.
     */
    private long[] SHA_256_Initial = { 1779033703L, -1150833019L, 1013904242L, -1521486534L, 1359893119L, -1694144372L, 528734635L, 1541459225L };

    /**
     * Per-round constants indexed by round number; the round loop reads only the first 64 of these
     * 80 entries.
     */
    private long[] SHA_CONSTANTS = {
            1116352408L, 1899447441L, -1245643825L, -373957723L, 961987163L, 1508970993L, -1841331548L, -1424204075L,
            -670586216L, 310598401L, 607225278L, 1426881987L, 1925078388L, -2132889090L, -1680079193L, -1046744716L,
            -459576895L, -272742522L, 264347078L, 604807628L, 770255983L, 1249150122L, 1555081692L, 1996064986L,
            -1740746414L, -1473132947L, -1341970488L, -1084653625L, -958395405L, -710438585L, 113926993L, 338241895L,
            666307205L, 773529912L, 1294757372L, 1396182291L, 1695183700L, 1986661051L, -2117940946L, -1838011259L,
            -1564481375L, -1474664885L, -1035236496L, -949202525L, -778901479L, -694614492L, -200395387L, 275423344L,
            430227734L, 506948616L, 659060556L, 883997877L, 958139571L, 1322822218L, 1537002063L, 1747873779L,
            1955562222L, 2024104815L, -2067236844L, -1933114872L, -1866530822L, -1538233109L, -1090935817L, -965641998L,
            -903397682L, -779700025L, -354779690L, -176337025L, 116418474L, 174292421L, 289380356L, 460393269L,
            685471733L, 852142971L, 1017036298L, 1126000580L, 1288033470L, 1501505948L, 1607167915L, 1816402316L
    };


    /**
     * One 64-byte block, one byte per int. Stores use (byte) casts, so entries can be negative
     * until sha_prepareSchedule masks them back to 0..255. Only the first 64 entries are used.
     */
    private int[] workbuffer = new int[128];


    /**
     * Rolling schedule: rounds 16 and later overwrite slot index & 15.
     */
    private long W32[] = new long[16];

    private long H32[] = new long[8];

    int reverse_endian = 1; //true

    int sha_debug = 0; //false

    private int[] ROM_NO = new int[8];

    /**
     * message must hold at least message_size entries, and SHA_Result at least 32. The method
     * always returns true.
     */
    public boolean ComputeSHA256(int[] message, int message_size, int skip, int reverse, int[] SHA_Result){

        int numblocks;
        int i,j,k;

        int nonpaddedlength, bytes_per_block;

        bytes_per_block = 16 * 4;
        // One extra byte for the 0x80 marker and eight for the bit length.
        nonpaddedlength = message_size + (1) + (1*8);
        numblocks = nonpaddedlength / bytes_per_block;

        // Rounds up: 55 bytes give 64 and one block, while 56 give 65 and two blocks, and 64 give
        // 73 and two blocks.
        if((nonpaddedlength % bytes_per_block) != 0)
        {
            numblocks++;
        }

        sha_copy32(SHA_256_Initial, H32, SHA_256_INITIAL_LENGTH);

        k = 0;

        // Taken before message_size is consumed by the loop below.
        long bitlength = message_size * 8;
        boolean markerwritten = false;
        for(i=0;i<numblocks;i++){

            // A message longer than one block feeds a full 64 bytes from offset k, leaving the
            // rest for later blocks.
            if(message_size > bytes_per_block){
                memcpy(workbuffer,message,k,bytes_per_block);
                message_size -= 64;
                k += bytes_per_block;
            }
            else{
                // A message ending exactly on a block boundary leaves no room for the marker here,
                // so the next block writes it.
                if(message_size == bytes_per_block){
                    memcpy(workbuffer,message,k,message_size);
                    message_size = 0;
                }
                else{
                    memcpy(workbuffer,message,k,message_size);

                    // The marker is written once. A following all-padding block, such as the
                    // second block of a 56-byte message, gets zeros only.
                    if(!markerwritten){
                        workbuffer[message_size] = (byte) 0x80;
                        message_size++;
                    }

                    // Zero-fills to the block end. On the last block, the final eight bytes are
                    // then overwritten by the length.
                    while(message_size < bytes_per_block){
                        workbuffer[message_size] = (byte) 0x00;
                        message_size++;
                    }
                    message_size = 0;
                    markerwritten = true;
                }
            }

            boolean lastblock = ( i == (numblocks - 1));

            // Example: a 32-byte message has bitlength 256, so workbuffer[62] becomes 1 and
            // workbuffer[63] becomes 0, with bytes 56 to 61 left zero. Reusing k is harmless,
            // since it no longer indexes the message.
            if(lastblock){
                // bit length is written big endian at the end of the block
                k = bytes_per_block - 1;
                for(j = 0;j < 8; j++){
                    workbuffer[k] = (byte) bitlength;
                    k--;
                    bitlength >>= 8;
                }
            }
            // skip only changes how the last block updates H32; earlier blocks always add to it.
            sha256_hashblock(workbuffer, lastblock && skip == 1);

        }

        // reverse == 1 flips the whole 32-byte output order.
        sha_writeResult(reverse == 1,SHA_Result);

        return true;
    }

    private void sha_copy32(long[] from, long[] to, int length) {
        int i;
        for(i=0;i<length;i++){
            to[i] = from[i];
        }
    }

    void sha256_hashblock(int[] message, boolean finalizeSHA){
        long T1, T2;
        int sha1counter = 0;
        int sha1functionselect = 0;

        // Must run before the rounds, because sha_getW reads W32.
        sha_prepareSchedule(message);

        workA = H32[0];
        workB = H32[1];
        workC = H32[2];
        workD = H32[3];
        workE = H32[4];
        workF = H32[5];
        workG = H32[6];
        workH = H32[7];

        for(int i = 0; i < 64; i++){
            // sha_getW must be called for i = 0..63 in order, since from 16 on it overwrites W32
            // slots in place.
            long Wt = sha_getW(i);
            long Kt = SHA_CONSTANTS[i];

            // Sums are not masked, but their low 32 bits are still right: carries only move
            // upward, rotations and shifts mask their input to 32 bits, and the output keeps four
            // bytes per word.
            T1 = workH + sha_bigsigma256_1(workE) + sha_ch(workE,workF,workG) + Kt + Wt;
            T2 = sha_bigsigma256_0(workA) + sha_maj(workA,workB,workC);
            workH = workG;
            workG = workF;
            workF = workE;
            workE = workD + T1;
            workD = workC;
            workC = workB;
            workB = workA;
            workA = T1 + T2;

            sha1counter++;
            if(sha1counter == 20)
            {
                sha1functionselect++;
                sha1counter = 0;
            }
        }

        // when finalizing without constants, the result replaces the hash state
        if(!finalizeSHA){
            H32[0] += workA;
            H32[1] += workB;
            H32[2] += workC;
            H32[3] += workD;
            H32[4] += workE;
            H32[5] += workF;
            H32[6] += workG;
            H32[7] += workH;
        }
        else{
            H32[0] = workA;
            H32[1] = workB;
            H32[2] = workC;
            H32[3] = workD;
            H32[4] = workE;
            H32[5] = workF;
            H32[6] = workG;
            H32[7] = workH;
        }

    }

    /**
     * Packs 64 bytes big-endian into 16 words; bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
     */
    void sha_prepareSchedule(int[] message){
        long mex, temp;
        int k = 0;

        for(int i=0;i<16;i++){
            temp = 0;
            for(int j=0;j<4;j++){
                temp <<= 8;
                mex = message[k];
                k++;
                // The mask turns byte-cast negatives back into 0..255; for example, -128 from the
                // marker becomes 0x80.
                temp |= mex & (0x000000FF);

            }
            W32[i] = temp;
        }
    }

    /**
     * outpointer needs 32 entries.
     */
    void sha_writeResult(boolean reverse, int [] outpointer){
        sha_copyWordsToBytes32(H32, outpointer, 8);

        if(reverse){
            // Swapping i with 31 - i for i below 16 reverses the whole byte order; the middle
            // pair, 15 and 16, swaps last.
            for(int i = 0; i < 16; i++){
                int tmp;
                tmp = outpointer[i];
                outpointer[i] = outpointer[31 - i];
                outpointer[31 - i] = tmp;
            }
        }
    }

    /**
     * Writes each word as four entries, high byte first. The byte casts leave values in -128..127.
     */
    void sha_copyWordsToBytes32(long[] input, int[] output, int numwords){

        int i, k, j;
        long temp;

        k = 0;
        j = 0;
        for(i = 0; i < numwords; i++){

            temp = input[k];
            k++;

            output[j] = (byte) (temp >> 24);
            j++;
            output[j] = (byte) (temp >> 16);
            j++;
            output[j] = (byte) (temp >>  8);
            j++;
            output[j] = (byte) (temp);
            j++;
        }
    }

    /**
     * Sets each bit that is set in at least two of the three inputs.
     */
    long sha_maj(long x, long y, long z){
        long temp;
        temp = (x & y);
        temp ^= (x & z);
        temp ^= (y & z);
        return temp;
    }

    /**
     * Bits of x choose y where set and z where clear; XOR with all ones is bitwise NOT.
     */
    long sha_ch(long x, long y, long z){
        long temp;
        temp = (x & y) ^ ((0xFFFFFFFFFFFFFFFFL ^ x) & z);
        return temp;
    }

    /**
     * Indexes below 16 return stored words; later ones are built from four earlier words held in
     * the 16-slot ring.
     */
    long sha_getW(int index){
        long temp;
        if(index < 16){
            temp = W32[index];
        }
        else{
            // At index 16 this reads slots 14, 9, 1 and 0, then writes slot 0, whose old word is
            // not read again.
            temp = W32[(index - 2) & 15];
            temp = (sha_littlesigma256_1(temp) + W32[(index - 7) & 15]);
            temp += sha_littlesigma256_0(W32[(index - 15) & 15]);
            temp += W32[(index - 16) & 15];
            // Stored masked to 32 bits, but returned unmasked, which the rounds tolerate because
            // only the low 32 bits matter.
            W32[index & 15] = temp & 0xFFFFFFFFL;
        }
        return temp;
    }
    /**
     * Each sigma function XORs three rotations or shifts of the masked word; only the amounts
     * differ between them.
     */
    long sha_bigsigma256_1(long x){
        long a, b, c;

        a = 		sha_rotr_32(x, 6);
        b = 		sha_rotr_32(x, 11);
        c = 		sha_rotr_32(x, 25);
        return a ^ b ^ c;
    }

    long sha_bigsigma256_0(long x){
        long a, b, c;

        a =			sha_rotr_32(x, 2);
        b = 		sha_rotr_32(x, 13);
        c = 		sha_rotr_32(x, 22);
        return a ^ b ^ c;
    }

    long sha_littlesigma256_0(long x){
        long a, b, c;

        a = 		sha_rotr_32(x, 7);
        b = 		sha_rotr_32(x, 18);
        c = 		sha_shr_32(x,3);
        return a ^ b ^ c;
    }

    long sha_littlesigma256_1(long x){
        long a, b, c;

        a =			sha_rotr_32(x, 17);
        b =			sha_rotr_32(x, 19);
        c = 		sha_shr_32(x, 10);
        return a ^ b ^ c;
    }

    /**
     * Rotates within the low 32 bits, and r must be 1..31; for example, 0x00000001 rotated by 1
     * gives 0x80000000.
     */
    long sha_rotr_32(long val, int r){
        long temp = val & 0xFFFFFFFFL;
        return ((temp >> r | temp << (32-r)) & 0xFFFFFFFFL);
    }

    /**
     * Masks first, so bits above 31 in the long are never shifted down into the result.
     */
    long sha_shr_32(long val, int r){
        return (val & 0xFFFFFFFFL) >> r;
    }

    /**
     * Copies numbytes from source starting at offset into target, always starting at index 0.
     */
    private void memcpy(int[] target, int[] source, int offset, int numbytes){
        System.arraycopy(source, offset, target, 0, numbytes);
    }

}
