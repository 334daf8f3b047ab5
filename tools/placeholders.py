# Makes the placeholder art (btn_yellow.xml aside) and sounds in src/main/res: one small solid PNG per drawable and one
# short plain tone per raw sound. Run from the project's root: python3 tools/placeholders.py
import math, struct, wave, zlib

def png(name, rgb, size=24):
    row = b"\0" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open("src/main/res/drawable/%s.png" % name, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))

def tone(name, hz):
    with wave.open("src/main/res/raw/%s.wav" % name, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(2400)))

# list states: confirmed green, pending orange, new message blue, read grey, rejected red, cancelled purple
for name, rgb in [("est0", (46, 160, 67)), ("est1", (245, 140, 0)), ("est2", (30, 110, 230)),
                  ("est3", (150, 150, 150)), ("est4", (210, 40, 40)), ("est5", (130, 60, 170)),
                  ("direction_down", (220, 0, 0)), ("icon1425153442_taxi_32x32", (255, 200, 0)),
                  ("stat_sample", (255, 255, 255)), ("ic_launcher", (255, 190, 0))]:
    png(name, rgb)
for i, name in enumerate(["desconexion", "claverrada", "p1", "p2", "prueba", "ding", "siren", "mensaje", "pat"]):
    tone(name, 440 + 110 * i)
