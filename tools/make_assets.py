#!/usr/bin/env python3
"""Writes placeholder data and art for the game (standard library only).

Run from anywhere: python3 tools/make_assets.py
All multi-byte values read by the game are little-endian, except inside PNGs.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def out(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def h16(*v):
    return struct.pack("<%dh" % len(v), *v)


# ---------------------------------------------------------------- PNG (palette, type 3)
def png(w, h, bg, rects):
    """bg is palette index 0; rects are (x, y, w, h, (r, g, b)), later ones on top."""
    pal, rows = [bg], [bytearray(w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        if c not in pal:
            pal.append(c)
        i, x0, x1 = pal.index(c), max(0, x), min(w, x + rw)
        for yy in range(max(0, y), min(h, y + rh)):
            rows[yy][x0:x1] = bytes([i]) * (x1 - x0)

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(v for c in pal for v in c))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


DARK = (20, 20, 28)
WHITE, GREY, BLACK = (250, 250, 250), (170, 170, 170), (40, 40, 40)
SUITS = [(40, 40, 40), (210, 30, 30), (20, 120, 40), (30, 70, 200)]
TWELVE = [(230, 60, 60), (240, 150, 40), (230, 220, 50), (120, 210, 60), (40, 170, 90), (50, 200, 200),
          (60, 130, 230), (90, 80, 210), (170, 80, 220), (230, 90, 180), (150, 110, 70), (160, 160, 160)]


def plate(w, h, c, inset=1):
    return png(w, h, DARK, [(inset, inset, w - 2 * inset, h - 2 * inset, c)])


def strip(cw, ch, colours, vertical=False):
    """One solid cell per colour, side by side (or stacked)."""
    n = len(colours)
    if vertical:
        return png(cw, ch * n, DARK, [(1, i * ch + 1, cw - 2, ch - 2, c) for i, c in enumerate(colours)])
    return png(cw * n, ch, DARK, [(i * cw + 1, 1, cw - 2, ch - 2, c) for i, c in enumerate(colours)])


def nine(corner, edge, centre):
    cols = [corner, edge, corner, edge, centre, edge, corner, edge, corner]
    return png(216, 24, DARK, [(i * 24, 0, 24, 24, c) for i, c in enumerate(cols)])


def card(x, y, rank, suit):
    # The bar sits in the top-left corner, which stays visible when cards overlap.
    return [(x, y, 66, 90, GREY), (x + 1, y + 1, 64, 88, WHITE),
            (x + 2, y + 3, 10, 1 + 2 * rank, SUITS[suit])]


def digits(cw, ch, colour):
    rects = []
    for d in range(13):
        c = colour if d < 10 else [(40, 200, 60), (220, 40, 40), (150, 150, 150)][d - 10]
        bh = 2 + d * (ch - 2) // 12
        rects.append((d * cw + 2, ch - bh, cw - 4, bh, c))
    return png(13 * cw, ch, DARK, rects)


def images():
    img = {}
    # Readers fill panel centres from the edge cells too, so edges share the centre's colour.
    img[1] = nine((20, 30, 70), (40, 60, 120), (40, 60, 120))
    img[2] = png(480, 320, (8, 8, 10), [])
    img[3] = plate(160, 32, (240, 140, 30), 2)
    img[4] = png(660, 360, DARK, [r for s in range(4) for k in range(10) for r in card(66 * k, 90 * s, k, s)])
    extra = [r for s in range(4) for k in range(3) for r in card(66 * k, 90 * s, 10 + k, s)]
    extra += [(198, 0, 66, 90, (130, 20, 30)), (206, 8, 50, 74, (190, 70, 80)),
              (198, 90, 26, 36, (240, 220, 40)), (198, 180, 40, 54, (40, 220, 230))]
    img[7] = png(264, 360, DARK, extra)
    img[6] = png(480, 320, (20, 70, 35), [(40, 40, 400, 240, (40, 110, 60))])
    img[16] = digits(16, 20, WHITE)
    img[58] = digits(12, 14, (255, 250, 160))
    img[61] = digits(14, 16, (230, 180, 40))
    img[62] = digits(14, 16, (150, 240, 150))
    img[18] = nine((245, 235, 200), (245, 235, 200), (245, 235, 200))
    img[27] = nine((230, 230, 230), (230, 230, 230), (230, 230, 230))
    img[20] = plate(200, 40, (220, 180, 40), 2)
    img[40] = plate(140, 24, (30, 150, 150))
    img[41] = strip(80, 38, TWELVE, vertical=True)
    img[42] = plate(40, 38, (130, 60, 170))
    img[43] = strip(42, 42, TWELVE)
    img[44] = plate(100, 22, (30, 40, 120))
    img[45] = strip(36, 44, [(40, 180, 60), (210, 40, 40)])
    img[46] = strip(17, 17, [WHITE, (240, 220, 40)])
    img[47] = strip(192, 30, [(210, 50, 200), (240, 140, 30)], vertical=True)
    img[50] = plate(24, 24, (240, 220, 40), 2)
    img[51] = png(64, 64, (25, 90, 45), [(0, 0, 32, 32, (30, 100, 52))])
    img[74] = plate(24, 12, WHITE, 0)
    img[83] = png(20, 20, DARK, [(1, 1, 18, 18, WHITE), (4, 4, 12, 12, DARK)])
    img[84] = plate(86, 32, (200, 30, 40), 2)
    img[143] = plate(160, 44, (50, 60, 75))
    img[145] = plate(160, 44, (230, 190, 50))
    img[157] = plate(32, 32, WHITE, 2)
    for c, n in zip(TWELVE, (6, 7, 8, 9, 10, 11, 12, 13, 14, 17)):
        img[200 + n] = plate(24, 24, c, 2)
    # Archives as ImageBank reads them: int N, N offsets from byte 4 (entry i+1 closes entry i),
    # data from 4 + 4N. N = 129 keeps a closing offset for index 127; ids it lacks have size 0.
    for n, ids in ((1, range(0, 128)), (2, range(128, 256)), (12, range(128, 256))):
        offsets, blob = [], b""
        for k in ids:
            offsets.append(len(blob))
            blob += img.get(k, b"")
        offsets.append(len(blob))
        out("assets/image%d.bin" % n, struct.pack("<I", 129) + struct.pack("<129I", *offsets) + blob)


# ---------------------------------------------------------------- sprite 2 (.chr)
def sprite():
    sheet = png(480, 120, (16, 16, 20),
                [(80 * i + 8, 8, 64, 112, c) for i, c in enumerate(TWELVE[::2])])
    clips = [(0, 0, 0, 0)] + [(80 * i, 0, 80, 120) for i in range(6)]
    data = b"\0" * 10 + bytes([len(clips)]) + b"".join(h16(*c) for c in clips)
    seqs = {6: 1, 41: 2, 42: 3, 43: 4, 44: 5, 45: 6}
    data += bytes([46])
    for s in range(46):
        data += bytes([1]) + h16(seqs[s], 0, -96) if s in seqs else b"\0"
    data += struct.pack("<H", len(sheet)) + sheet
    out("assets/pak1/2.chr", data)
    out("assets/pak/2.chr", data)


# ---------------------------------------------------------------- misc.dat
def misc():
    sections = {  # header slot -> section bytes (the first 2 bytes are a lead-in the reader skips)
        0: h16(14, 12, 4, 5),
        2: h16(*[1 + j // 2 for j in range(12)]),
        4: h16(*[6 + 2 * j for j in range(12)]),
        6: h16(*[5] * 12),
        10: bytes([12]) + b"".join(h16(0, s % 15, (s + 1) % 15, (s + 2) % 15, *[0] * 9) for s in range(12)),
        12: bytes([0]),
        14: bytes([j % 3 for j in range(15)]),
        16: b"\0" * 48,
        18: bytes([0]),
    }
    header, body = bytearray(20), bytearray()
    for slot, sec in sections.items():
        struct.pack_into("<h", header, slot, 20 + len(body))
        body += b"\0\0" + sec
    out("assets/misc.dat", bytes(header + body))


# ---------------------------------------------------------------- messages
HELP = [["每人發十三張牌", "四個座位對戰", "把牌分成三墩", "頭墩放三張", "中墩放五張", "尾墩放五張"],
        ["尾墩放最強的牌", "三墩逐一比較", "牌型大者%C2勝%C0", "牌型相同比點數", "每贏一墩得分"],
        ["特殊牌型有加分", "頭墩三條", "中墩葫蘆", "鐵支或同花順", "點擊畫面或", "按中央鍵翻頁"]]
TALK = ("%A0%G0%G1%L00%R10這局我要拿下！%N%A1先看看牌再說吧。%P"
        "%L20%A0尾墩可要擺好喔。%N%R30%A1放馬過來吧！%N%O0%O1")
PEOPLE = [  # polite, cocky, nervous; 14 entries each, alternatives split by %N
    ["請多指教。|一起加油吧。", "我擺好了。|久等了。", "承讓了。|運氣比較好。", "您真厲害。|甘拜下風。",
     "難得的好牌。|真是幸運。", "三墩全勝了。|失禮了。", "全輸了呢。|請手下留情。", "平分秋色。|不分上下呢。",
     "請慢慢來。|不急不急。", "順利過關了。|謝謝指教。", "下次再努力。|很遺憾呢。",
     "今天天氣真好。|茶涼了嗎？", "牌運如何呢？|慢慢想吧。", "您常玩嗎？|真是有趣。"],
    ["看我的！|準備認輸吧。", "早就擺好了！|太簡單了。", "哼，輕鬆贏。|就這點本事？", "算你走運。|下次不會了。",
     "看到沒有！|這就是實力。", "三墩全拿！|完勝！|誰能擋我？", "怎麼可能！|牌太爛了！", "哼，平手。|這次放過你。",
     "快一點啦！|還沒好嗎？", "理所當然！|我是最強的。", "不算不算！|再來一局！",
     "無聊死了。|我要贏大的。", "你會玩嗎？|看好了。", "手氣正旺！|誰怕誰。"],
    ["請、請多指教…|好緊張喔…", "應該擺好了…|這樣對嗎？", "咦？我贏了？|運氣而已…", "果然輸了…|嗚嗚…",
     "居然有這種牌！|手在發抖…", "全、全贏了？|不敢相信…", "全輸了…|對不起…", "平手…還好。|鬆了口氣。",
     "我等你…|不用急的。", "過關了！|太好了…", "還是不行…|對不起大家…",
     "心跳好快…|不要看我…", "這牌怎麼擺…|好難喔…", "希望別輸…|拜託拜託…"],
]


def messages():
    m = [""] * 23
    m[1], m[3], m[5], m[6] = "十三張撲克", "十三張 四人對戰", "開始遊戲", "遊戲說明"
    m[2] = "%P".join("%N".join(page) for page in HELP) + "%N"
    m[4] = "散牌%Q一對%Q兩對%Q三條%Q順子%Q同花%Q葫蘆%Q鐵支%Q同花順%Q"
    m[7], m[8] = "試玩版", TALK
    for k, person in enumerate(PEOPLE):
        m[10 + k] = "".join(e.replace("|", "%N") + "%Q" for e in person)
    m[13:22] = ["頭墩", "中墩", "尾墩", "勝", "負", "和", "東家", "南家", "西家"]
    blobs = [s.encode("utf-8") for s in m]
    offs, pos = [], 0
    for b in blobs:
        offs.append(pos)
        pos += len(b)
    offs.append(pos)  # closing offset, so entry 22 (empty) is readable too: N = 24
    data = h16(len(offs)) + h16(*offs) + b"".join(blobs)
    out("assets/msg11.bin", data)
    out("assets/msg1.bin", data)


# ---------------------------------------------------------------- ACT.bin
def act():
    def stream(speed, loop):
        ops = bytes([5, 0, 4]) + bytes([6, 0]) + h16(-16, speed)
        ops += bytes([32, 0, 157]) + h16(32, 32, 0, 0) + bytes([127, 0])
        return ops + (bytes([119, 0]) if loop else b"")
    even, odd = stream(-150, False), stream(-160, True)
    table = h16(*[120 if (v // 10) % 2 == 0 else 120 + len(even) for v in range(60)])
    out("assets/ACT.bin", h16(1, 0) + table + even + odd)


# ---------------------------------------------------------------- sounds
def sounds():
    pcm = b"\x80" * 800  # 0.1 s of 8-bit unsigned silence at 8000 Hz
    wav = (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
           + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8) + b"data" + struct.pack("<I", len(pcm)) + pcm)
    for i in range(5):
        out("res/raw/snd%d.wav" % i, wav)


if __name__ == "__main__":
    images()
    sprite()
    misc()
    messages()
    act()
    sounds()
