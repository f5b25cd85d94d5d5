"""What the data generators beside this file share: little-endian packing, the chunk container that
the hub and PHBJ read, a blank PNG and a one-note tune."""
import struct
import zlib

H = lambda v: struct.pack("<H", v)
I = lambda v: struct.pack("<I", v)

# A one-note tune, a valid Standard MIDI File.
MIDI = bytes.fromhex("4d546864000000060000000100604d54726b0000000c00903c6460803c0000ff2f00")


def container(chunks):
    """u16 offset count, that many u32 offsets, then the chunks back to back."""
    offsets = [0]
    for c in chunks:
        offsets.append(offsets[-1] + len(c))
    return H(len(offsets)) + b"".join(I(o) for o in offsets) + b"".join(chunks)


def png(w, h, grey=0xFF):
    """A blank RGB PNG, white unless grey says otherwise."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes([grey]) * (3 * w) for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
