/*
 * Encrypts or decrypts a data item with a block cipher whose output starts with a check header of
 * blockSize + 2 random bytes, the last two repeating the two before them. readHeader or
 * writeHeader must run first: each sets the direction flag and block size, handles the header with
 * a zero-IV cipher, then rebuilds the cipher with an IV copied from header ciphertext bytes 2 to 2
 * + blockSize. Whole data goes through readHeaderInto or encryptBlock. Streamed data goes through
 * readChunk, flushChunk and finishChunks, which pass only whole blocks to the cipher until the
 * final call and keep leftover bytes in inputBuffer or at the front of buffer.
 */
package EldaVan;

public class EncryptedData extends DataItem
{

    public EncryptedData()
    {
        prefixBuffer = new ByteArray();
        inputBuffer = new ByteArray();
        outputBuffer = new ByteArray();
        setType(9);
    }

    @Override
    public int getOverhead()
    {
        return 0;
    }

    public void readHeader(byte key[], int offset, int algorithm)
        throws ApiException
    {
        try
        {
            // True here makes every later cipher call of this object decrypt.
            encrypting = true;
            // A result of 128 gives blockSize 16, a header of 18 bytes and a prefix read of up to
            // 32 bytes.
            blockSize = CryptoUtil.getKeyBits(algorithm) / 8;
            cipher = CryptoUtil.createCipher(algorithm, key, new byte[blockSize], true, 4, 1);
            int headerLength = blockSize + 2;
            ByteArray header = new ByteArray();
            int maxLength = blockSize * 2;
            byte prefix[] = new byte[maxLength];
            int length;
            if(isInputStreamed())
            {
                length = CryptoUtil.min(maxLength, readInput(prefix, maxLength));
            } else
            {
                length = CryptoUtil.min(maxLength, getDataLength());
                CryptoUtil.copy(getData(), 0, prefix, 0, length);
            }
            // Fewer than blockSize + 2 bytes cannot hold the whole header.
            if(length < headerLength)
                throw new ApiException(130, "Not enough data.");
            // Only the decrypted header bytes are checked; prefixBuffer below keeps the
            // ciphertext.
            header.assign(cipher.decrypt(prefix, 0, length, false));
            // The last two header bytes repeat the two before them; a mismatch means a wrong key
            if(header.byteAt(headerLength - 3) != header.byteAt(headerLength - 1) || header.byteAt(headerLength - 4) != header.byteAt(headerLength - 2))
                throw new ApiException(130, "The key is invalid.");
            // Restarts the cipher with the same IV bytes writeHeader takes, so the data after the
            // header decrypts correctly.
            cipher = CryptoUtil.createCipher(algorithm, key, java.util.Arrays.copyOfRange(prefix, 2, 2 + blockSize), true, 4, 1);
            // Keeps the ciphertext past the header: 32 bytes read less an 18-byte header leaves 14
            // data bytes.
            prefixBuffer.setBytes(prefix, length);
            prefixBuffer.removeFirst(headerLength);
            // In streamed mode those bytes move into inputBuffer so readChunk decrypts them ahead
            // of the next stream bytes.
            if(isInputStreamed())
            {
                inputBuffer.appendArray(prefixBuffer);
                prefixBuffer.clear();
            }
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 130, CryptoUtil.getErrorText(130));
        }
    }

    public void readHeaderInto(byte key[], int offset, int algorithm, ByteSink output)
        throws ApiException
    {
        try
        {
            readHeader(key, offset, algorithm);
            // Decrypts everything past the header in one final call, so the whole data must be
            // held in getData rather than streamed.
            output.write(cipher.decrypt(getData(), blockSize + 2, getDataLength() - blockSize - 2, true));
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 130, CryptoUtil.getErrorText(130));
        }
    }

    public void writeHeader(byte key[], int offset, int algorithm)
    {
        try
        {
            encrypting = false;
            blockSize = CryptoUtil.getKeyBits(algorithm) / 8;
            ByteArray header = new ByteArray();
            CryptoUtil.fillRandom(header, blockSize + 2);
            // Copying bytes n-3 and n-4 into the last two places lets the check in readHeader pass
            // when the key is right.
            header.setByteAt(header.length() - 1, header.byteAt(header.length() - 3));
            header.setByteAt(header.length() - 2, header.byteAt(header.length() - 4));
            prefixBuffer.appendArray(header);
            cipher = CryptoUtil.createCipher(algorithm, key, new byte[blockSize], false, 4, 1);
            // The header encrypted with a zero IV starts outputBuffer; encryptBlock appends the
            // data after it.
            outputBuffer.assign(cipher.encrypt(prefixBuffer.getBytes(), 0, prefixBuffer.length(), true));
            cipher = CryptoUtil.createCipher(algorithm, key, java.util.Arrays.copyOfRange(outputBuffer.getBytes(), 2, 2 + blockSize), false, 4, 1);
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 130, CryptoUtil.getErrorText(130));
        }
    }

    public void encryptBlock(byte key[], int offset, int algorithm, byte data[], int length)
    {
        try
        {
            writeHeader(key, offset, algorithm);
            outputBuffer.appendAll(cipher.encrypt(data, 0, length, true));
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 130, CryptoUtil.getErrorText(130));
        }
    }

    @Override
    protected void readChunk()
        throws ApiException
    {
        // Each call refills buffer from its start.
        position = 0;
        bufferLength = 0;
        byte chunk[] = new byte[131072];
        boolean last;
        // Input counts as last if nothing was pending before the read or the stream length is zero
        // after it.
        if(!hasMoreInput())
            last = true;
        else
            last = false;
        int read = readInput(chunk, 131072);
        if(!last && getStreamLength() == 0L)
            last = true;
        if(read > 0)
            inputBuffer.append(chunk, read);
        if(inputBuffer.length() <= 0)
            return;
        try
        {
            // Largest multiple of blockSize held: 40 bytes with blockSize 16 gives 32, leaving 8
            // for a later call.
            int wholeBlocks = (inputBuffer.length() / blockSize) * blockSize;
            ByteArray result = new ByteArray();
            // On the last chunk, when the result fits in buffer, the whole rest, partial block
            // included, goes through one final cipher call.
            if(last && wholeBlocks + bufferLength < chunk.length)
            {
                if(encrypting)
                    result.assign(cipher.decrypt(inputBuffer.getBytes(), 0, inputBuffer.length(), true));
                else
                    result.assign(cipher.encrypt(inputBuffer.getBytes(), 0, inputBuffer.length(), true));
                inputBuffer.clear();
                CryptoUtil.copy(result.getBytes(), 0, buffer, bufferLength, result.length());
                bufferLength += result.length();
                return;
            }
            if(encrypting)
                result.assign(cipher.decrypt(inputBuffer.getBytes(), 0, wholeBlocks, false));
            else
                result.assign(cipher.encrypt(inputBuffer.getBytes(), 0, wholeBlocks, false));
            // A partial trailing block stays in inputBuffer until more input or the last chunk
            // arrives.
            inputBuffer.removeFirst(wholeBlocks);
            CryptoUtil.copy(result.getBytes(), 0, buffer, bufferLength, result.length());
            bufferLength += wholeBlocks;
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 130, CryptoUtil.getErrorText(130));
        }
    }

    @Override
    protected void flushChunk()
        throws ApiException
    {
        // Any bytes left over from the header are dropped before output is written.
        if(prefixBuffer.length() > 0)
            prefixBuffer.clear();
        // With bufferLength 40 and blockSize 16, 32 bytes are written and the last 8 move to the
        // front of buffer.
        int wholeBlocks = (bufferLength / blockSize) * blockSize;
        if(wholeBlocks > 0)
        {
            byte block[] = null;
            try
            {
                if(encrypting)
                    block = cipher.decrypt(buffer, 0, wholeBlocks, false);
                else
                    block = cipher.encrypt(buffer, 0, wholeBlocks, false);
            }
            catch(Exception ex)
            {
                throw new ApiException(ex, 123, CryptoUtil.getErrorText(123));
            }
            writeOutput(block, wholeBlocks);
        }
        bufferLength -= wholeBlocks;
        CryptoUtil.copy(buffer, wholeBlocks, buffer, 0, bufferLength);
    }

    @Override
    protected void finishChunks()
        throws ApiException
    {
        ByteArray result = new ByteArray();
        try
        {
            ByteArray remaining = new ByteArray();
            // The final cipher call runs even when nothing is buffered, and its result is always
            // written.
            if(bufferLength > 0)
                remaining.append(buffer, bufferLength);
            if(encrypting)
                result.assign(cipher.decrypt(remaining.getBytes(), 0, remaining.length(), true));
            else
                result.assign(cipher.encrypt(remaining.getBytes(), 0, remaining.length(), true));
        }
        catch(Exception ex)
        {
            throw new ApiException(ex, 123, CryptoUtil.getErrorText(123));
        }
        writeOutput(result.getBytes(), result.length());
    }

    @Override
    protected void readOutput(ByteArray target)
        throws ApiException
    {
        // Without output streaming the result must already sit in outputBuffer, from encryptBlock
        // or loadOutput.
        if(!isOutputStreamed())
            if(outputBuffer.length() <= 0)
                throw new ApiException(113, CryptoUtil.getErrorText(113));
        target.append(outputBuffer.getBytes(), outputBuffer.length());
    }

    @Override
    protected void loadOutput()
        throws ApiException
    {
        // Cleared first so repeated loads do not stack output.
        outputBuffer.clear();
        readInto(outputBuffer, -1);
    }

    @Override
    public String toString()
    {
        // Called for its effect on text, which this method then extends and returns.
        super.toString();
        text.append("\r\n\tEncrypted Data: ");
        if(isInputStreamed() || isOutputStreamed())
        {
            text.append("[Dynamic Data]");
            // Only an input stream has a length to show.
            if(isInputStreamed())
            {
                text.append(", len = ");
                text.append(getStreamLength());
            }
        } else
        {
            CryptoUtil.appendHex(getData(), getDataLength(), text);
        }
        return text.toString();
    }

    private ByteArray prefixBuffer;
    private ByteArray inputBuffer;
    private ByteArray outputBuffer;
    private RandomBytes cipher;
    private boolean encrypting;
    private int blockSize;
}
