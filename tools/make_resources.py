#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: blank single-colour PNGs sized to
what the code cuts from them, silent MIDI tracks, the help text and one short placeholder dialog
script per story stage. Run it from the repository root; the written files are committed."""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, colour, palette=None):
    """One colour over the whole image; with a palette the image is indexed and uses entry 0."""
    if palette:
        header = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)
        row = b'\0' + bytes([palette.index(colour)]) * width
        extra = chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    else:
        header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
        row = b'\0' + struct.pack('>I', colour)[1:] * width
        extra = b''
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + extra
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# The eight cloth colours that render() recolours; the placeholder table is drawn in the first.
CLOTH = [4013373, 5526612, 6579300, 7303023, 7960953, 8553090, 9276813, 10000536]

IMAGES = {
    '/game/arrow.png': (9, 6, 0xC0C0C0),
    '/game/rNum.png': (12, 7, 0xC0C0C0),
    '/game/background.png': (50, 320, 0x302018),
    '/game/textfield.png': (32, 42, 0xE0C080),
    '/game/show0.png': (27, 27, 0xF0F0F0),
    '/game/cue.png': (5, 5, 0xFF0000),
    '/game/hand.png': (39, 18, 0xFFE0C0),
    '/game/coin.png': (154, 27, 0xFFD700),
    '/game/border.png': (39, 61, 0x806040),
    '/game/cueball.png': (33, 20, 0x404040),
    '/game/powerbar.png': (33, 93, 0x806040),
    '/game/number.png': (90, 13, 0xFFFFFF),
    '/game/shadow.png': (14, 14, 0x103010),
    '/game/tableborder.png': (80, 203, 0x5A3A1A),
    '/game/miniplayer0.png': (30, 30, 0x4080FF),
    '/game/cue1.png': (120, 6, 0xC08040),
    '/game/girlBack.png': (24, 320, 0xF0C0D0),
    '/png/heart.png': (10, 9, 0xFF3060),
    '/png/lips.png': (20, 12, 0xE00030),
    '/png/win.png': (240, 320, 0x203060),
    '/png/lose.png': (240, 320, 0x402020),
    '/png/logo.png': (120, 60, 0x2040A0),
    '/png/net.png': (120, 60, 0x20A040),
    '/png/cover.png': (240, 320, 0x301040),
    '/png/cover1.png': (240, 320, 0x402060),
    '/png/menu/MenuBack.png': (240, 320, 0x203020),
    '/png/menu/ball.png': (48, 15, 0xFFFFFF),
    '/png/menu/L.png': (60, 5, 0xC08040),
}
for i in range(4):
    IMAGES['/game/shahu%d.png' % i] = (50, 50, 0x8080FF) if i < 2 else (18, 18, 0xFF8000)
for i in range(10):
    IMAGES['/game/miniHead/%d.png' % i] = (30, 30, 0x404080 + i * 0x101000)
for i in (1, 2, 4, 6, 8, 9, 10, 11, 12):
    IMAGES['/game/goalzi/%d.png' % i] = (100, 60, 0xFFFF80)
for i in range(11):
    IMAGES['/png/rw/%d.png' % i] = (60, 80, 0xC08080 + i * 0x000808)
for i in range(16):
    # menu entries: 0..5 highlighted, 6..11 plain, 12 and 13 the resume entry
    IMAGES['/png/menu/%d.png' % i] = (44, 11, 0xFFFF00 if i < 6 or i == 12 else 0xFFFFFF)
for i in range(4):
    IMAGES['/png/scene/%d.png' % i] = (240, 320, 0x102030 + i * 0x101010)
for i in range(1, 7):
    IMAGES['/png/ani/%d_2.png' % i] = (160, 240, 0xE0A0C0)
for i in range(3):
    IMAGES['/sms%d.png' % i] = (240, 60, 0x602040)
# ball strips: six 11x11 frames; ballDown: six 7x7 frames. Ball colours differ so a screen can be read.
BALL_COLOURS = [0xFFFFFF, 0xFFD000, 0x0040FF, 0xFF2020, 0x8000A0, 0xFF8000, 0x00A040, 0x800000,
                0x000000, 0xFFE060, 0x6080FF, 0xFF8080, 0xC080E0, 0xFFC080, 0x60E0A0, 0xC06060]
for i, colour in enumerate(BALL_COLOURS):
    IMAGES['/game/ball/%d.png' % i] = (66, 11, colour)
    IMAGES['/game/ballDown/%d.png' % i] = (42, 7, colour)

HELP = ('操作说明||菜单|上下键：选择项目|确认键：进入项目||比赛|方向键：移动母球或球，瞄准|确认键：放好球、'
        '选择加塞、开始蓄力、击球|左软键：离开比赛，回到菜单后第一项继续比赛|右软键：显示球号||普通打法|先打进的'
        '球决定双方的球组|打进自己一组的全部球后，打进8号球获胜|母球落袋、没有碰到球或先碰到对方的球为犯规，'
        '对方获得自由球||沙狐打法|把球推到靶心附近|越近得分越高：15、10、5分|双方的球都打完后，离靶心最近的一方'
        '获胜||故事|与各位角色对话和比赛|胜利提高好感度，失败降低好感度||设置|开启或关闭音乐')

# Opponent of each stage's match, as loadMiniHeadImages gives it: the character index 0-5, -1 for
# an opponent who is none of them, None for the stages without a match (1, 4 and 16).
OPPONENT = {0: 5, 1: None, 2: 4, 3: 0, 4: None, 5: -1, 6: 1, 7: -1, 8: 3, 9: -1, 10: 2, 11: -1,
            12: 4, 13: 1, 14: 3, 15: 2, 16: None, 17: 0, 18: 4, 19: -1, 20: 5, 21: -1}


def script(stage):
    n = stage + 1
    lines = ['0@（第%d幕）占位对白，第一句。' % n,
             '1@￥，这是第%d幕的占位对白。' % n,
             '-2@（第%d幕）旁白占位文字。' % n,
             '-3@选项一#选项二#%5%1',
             '2@选择了选项一。',
             '1@选择了选项二。',
             '-4@全图']
    opponent = OPPONENT[stage]
    if opponent is not None:
        lines += ['-1@比赛@%d' % opponent, '0@赢了比赛。#输了比赛。']
    if stage == 21:
        lines += ['-1@比赛@%d' % opponent, '0@第二局结束。', '0@全部故事结束。']
    lines.append('1@第%d幕结束。' % n)
    return '|'.join(['%d' % n, '0@3@9'] + lines)


def main():
    for path, (w, h, colour) in IMAGES.items():
        write(path, png(w, h, colour))
    write('/game/table.png', png(156, 292, CLOTH[0], CLOTH))
    # format 0, one track, an end-of-track event after a quarter note of silence
    track = b'\x60\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for i in range(4):
        write('/audio/%d.mid' % i, midi)
    write('/help.bin', utf(HELP))
    for stage in range(22):
        write('/d/%d.bin' % (stage + 1), utf(script(stage)))


if __name__ == '__main__':
    main()
