#!/usr/bin/env python3
"""Writes the game's data files (placeholder content) into ../src/main/resources and reads
each one back the way the MIDlet's readers do. The committed output files are what the game
reads; run this again only to regenerate them. Multi-byte values are big-endian."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = ['en', 'de', 'es', 'fr', 'it']


def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def u32(v): return struct.pack('>I', v)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    return data


# ---------------------------------------------------------------- /dbmeta, /db (nine tables)
# Table 0, one row per screen 0..71: word 0 = per-frame | exit << 8 | entry << 16 | one-shot << 24
# actions; word 1 = redraw | music << 8 | time limit ms << 16; word 2 = content kind | text box
# << 8 | text id - 89 << 16 (kind 1 = text box, kind 2 = value selector).
def screen(frame=0, exit=0, entry=0, redraw=0, music=255, time=0, kind=0, box=0, text=0):
    return [frame | exit << 8 | entry << 16, redraw | music << 8 | time << 16, kind | box << 8 | text << 16]

MENU = 0    # track 0: menu music (looping); track 2 (action 15): in-game music
SCREENS = {
    1: screen(33, entry=36, music=MENU),                 # main menu, LEFT/RIGHT cycle the items
    2: screen(33, entry=38, music=MENU, kind=2),         # help topics
    4: screen(music=MENU, kind=1, box=0),                # help text (101/102/104)
    5: screen(33, entry=38, kind=2),                     # help topics in game
    7: screen(kind=1, box=1),                            # help text in game
    8: screen(33, music=MENU),                           # options
    10: screen(33, entry=38, music=MENU, kind=2),        # option 2 on/off
    11: screen(music=MENU),                              # confirm new game
    13: screen(33, music=MENU),                          # play: new game / continue
    17: screen(33, entry=22, music=MENU, kind=2),        # mission select
    18: screen(redraw=1, music=MENU, kind=1, box=1),     # briefing (109 + mission)
    20: screen(10, entry=29, time=4000),                 # stage loading
    22: screen(16, entry=15, redraw=1),                  # play
    23: screen(33, entry=18),                            # in-game menu
    24: screen(33, entry=38, kind=2),                    # option 2 in game
    25: screen(45, entry=46, time=3000),                 # reload the strings after a language change
    26: screen(), 27: screen(), 28: screen(),            # in-game confirms: restart, main menu, exit
    30: screen(kind=1, box=1),                           # stage lost
    31: screen(kind=1, box=1),                           # stage / mission / game complete
    32: screen(kind=1, box=1),                           # missions unlocked
    34: screen(12, entry=5, time=3000),                  # save progress, then mission select
    35: screen(kind=1, box=1),                           # score
    38: screen(33, entry=2, music=MENU, kind=2),         # sound on/off
    39: screen(33, entry=2, kind=2),                     # sound on/off in game
    41: screen(kind=1, box=1),                           # hint (108 on stage 0)
    42: screen(40, time=1500),                           # boot
    43: screen(kind=1, box=1),                           # stage results
    44: screen(3, time=3000),                            # save all, then main menu
    47: screen(3, time=3000),                            # save all, then exit
    48: screen(music=MENU, kind=1, box=0),               # about (95)
    49: screen(music=MENU),                              # confirm exit
    52: screen(30, exit=41, redraw=1, time=9000),        # splash; loads everything
    53: screen(music=MENU, kind=1, box=0),               # demo end (127)
    57: screen(music=MENU, kind=1, box=0),               # demo URL (105)
    59: screen(entry=47, music=MENU),                    # language
    63: screen(entry=29),                                # enable sound? (reads Demo-Mode and Enable-Cheats)
    64: screen(33, music=MENU),                          # extras
    65: screen(4, entry=5, time=3000),                   # save settings, then options
    66: screen(music=MENU, kind=1, box=0, text=1),       # credits (90)
    67: screen(4, entry=5, time=3000),                   # save settings, then in-game menu
    68: screen(music=MENU, kind=1, box=0, text=2),       # tips (91)
}
T0 = [SCREENS.get(s, screen()) for s in range(72)]

# Table 1, one row per cell: 0 left soft, 1 right soft, 2 list item, 3 back, 4 unused, 5 select/fire.
T1 = [4] * 72
for c in (0, 3, 8, 15, 18, 20, 63): T1[c] = 5
for c in (4, 6, 11, 64): T1[c] = 3
for c in (14, 16): T1[c] = 1
T1[22] = 0
for c in (12, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 38, 39, 42, 43, 44, 47, 48, 49, 52): T1[c] = 2

# Conditional lists (result 72 + n): records (condition, action, result); the last always passes.
LISTS = [
    [(11, 25, 52), (10, 25, 52)],                   # 72 boot: language set-up, apply, splash
    [(5, 0, 11), (10, 8, 17)],                      # 73 new game: confirm if a game was saved
    [(6, 0, 65), (10, 0, 8)],                       # 74 menu options: save if changed
    [(6, 0, 67), (10, 0, 23)],                      # 75 in-game options: save if changed
    [(10, 5, 20)],                                  # 76 stop sound, load the stage
    [(14, 43, 53), (8, 24, 32), (10, 0, 34)],       # 77 after the score: demo end, unlocked, save
]
BACK, EXIT, SELECT = -4, -1, -2
UP, DOWN = -1, -6   # commands of the UP and DOWN game actions
NOT = 128
# Table 4, the command map: (screen, command, condition, action, result).
CMDS = [
    (42, 66, 0, 0, 72),
    (52, 66, 0, 0, 63), (52, 76, 0, 0, 63),
    (63, 3, 0, 50, 1), (63, 4, 0, 51, 1),
    (1, 8, 0, 0, SELECT), (1, 14, 0, 0, 49), (1, 26, 5, 0, 17), (1, 27, 15, 0, 13),
    (1, 28, NOT | 15, 0, 13), (1, 30, 0, 0, 2), (1, 31, 0, 0, 8), (1, 32, 0, 0, 48),
    (1, 49, 0, 0, 64), (1, 52, 0, 0, 49),
    (49, 3, 0, 5, 47), (49, 4, 0, 0, BACK),
    (13, 8, 0, 0, SELECT), (13, 11, 0, 0, BACK), (13, 33, 0, 0, 73), (13, 34, 5, 0, 17),
    (11, 3, 0, 8, 17), (11, 4, 0, 0, BACK),
    (2, 8, 0, 0, 4), (2, 11, 0, 0, BACK), (4, 11, 0, 0, BACK),
    (48, 11, 0, 0, BACK),
    (64, 8, 0, 0, SELECT), (64, 11, 0, 0, BACK), (64, 47, 0, 0, 66), (64, 48, 0, 0, 68),
    (66, 11, 0, 0, BACK), (68, 11, 0, 0, BACK),
    (8, 8, 0, 0, SELECT), (8, 11, 0, 0, BACK), (8, 35, 16, 0, 59), (8, 38, 0, 0, 10),
    (8, 39, 0, 0, 38),
    (10, 8, 0, 0, 74), (10, 11, 0, 39, BACK), (38, 8, 0, 0, 74), (38, 11, 0, 39, BACK),
    (65, 66, 0, 0, 8),
    (59, UP, 0, 26, 59), (59, DOWN, 0, 26, 59), (59, 8, 0, 25, 25), (59, 11, 0, 25, 25),
    (25, 66, 0, 0, 8),
    (17, 8, NOT | 2, 14, 18), (17, 6, 0, 0, 1),
    (18, 8, 0, 5, 20), (18, 11, 0, 0, BACK),
    (20, 66, 0, 0, 22),
    (22, 22, 0, 0, 23), (22, 71, 0, 17, 31), (22, 70, 0, 0, 30), (22, 72, 0, 0, 41),
    (22, 68, 0, 0, 76),
    (41, 0, 0, 27, 22), (41, 16, 0, 27, 22),
    (23, 8, 0, 0, SELECT), (23, 11, 0, 0, 22), (23, 12, 0, 0, 22), (23, 29, 0, 0, 26),
    (23, 30, 0, 0, 5), (23, 38, 0, 0, 24), (23, 39, 0, 0, 39), (23, 42, 0, 0, 27),
    (23, 43, 0, 0, 28), (23, 44, 3, 0, 0),
    (5, 8, 0, 0, 7), (5, 11, 0, 0, BACK), (7, 11, 0, 0, BACK),
    (24, 8, 0, 0, 75), (24, 11, 0, 39, BACK), (39, 8, 0, 0, 75), (39, 11, 0, 39, BACK),
    (67, 66, 0, 0, 23),
    (26, 3, 0, 23, 76), (26, 4, 0, 0, BACK),
    (27, 3, 0, 5, 44), (27, 4, 0, 0, BACK), (44, 66, 0, 0, 1),
    (28, 3, 0, 5, 47), (28, 4, 0, 0, BACK), (47, 66, 0, 0, EXIT),
    (30, 0, 0, 23, 76),
    (31, 0, 0, 54, 43), (43, 0, 0, 0, 35), (35, 0, 0, 0, 77), (32, 0, 0, 0, 34),
    (34, 66, 0, 0, 17),
    (53, 11, 0, 0, 1), (53, 20, 0, 0, 57), (57, 0, 0, 0, BACK),
]
MISSIONS = 15
SILVER, GOLD = 100, 200     # medal limits (score must be above them), stored as limit / 100 - 128


def signed32(v):
    v &= 0xFFFFFFFF
    return v - (1 << 32) if v & 0x80000000 else v


def table(widths, columns):
    """Column-major cells: all of column 0, then all of column 1, ..."""
    rows = len(columns[0])
    data = b''.join(v.to_bytes(w, 'big', signed=True) for w, col in zip(widths, columns) for v in col)
    return (widths, rows, data)


def make_tables():
    starts, records = [], []
    for lst in LISTS:
        starts.append(len(records))
        records += [c | a << 8 | r << 16 for c, a, r in lst]
    keys = [signed32(s | (c & 0xFFFF) << 16) for s, c, _, _, _ in CMDS]
    vals = [signed32(cond | act << 8 | (res & 0xFFFF) << 16) for _, _, cond, act, res in CMDS]
    return [
        table([4, 4, 4], [[signed32(r[i]) for r in T0] for i in range(3)]),
        table([1], [T1]),
        table([1], [starts]),
        table([4], [records]),
        table([4, 4], [keys, vals]),
        table([1], [[-1] * 147]),     # strings: needed under every stamp
        table([1], [[-1] * 63]),      # frames
        table([1], [[-1] * 20]),      # sounds
        table([1, 1], [[SILVER // 100 - 128] * MISSIONS, [GOLD // 100 - 128] * MISSIONS]),
    ]


def write_db():
    tables = make_tables()
    meta = b'\0\0\0' + u8(len(tables)) + u8(0)
    db = b'\0\0\0\0'
    for widths, rows, data in tables:
        meta += u8(len(widths)) + bytes(widths) + u16(rows)
        db += u16(len(data)) + data
    write('dbmeta', meta)
    write('db', db)


# ---------------------------------------------------------------- /swcw<lang>: strings
UNUSED = dict(en='Unused', de='Unbenutzt', es='Sin uso', fr='Inutilisé', it='Non usato')
T = {  # id: (en, de, es, fr, it)
    9: ('Mission failed.|{0}', 'Mission gescheitert.|{0}', 'Misión fallida.|{0}', 'Mission échouée.|{0}', 'Missione fallita.|{0}'),
    10: ('Score: {0}', 'Punkte: {0}', 'Puntos: {0}', 'Score : {0}', 'Punti: {0}'),
    11: ('New best score: {0}', 'Neuer Rekord: {0}', 'Nuevo récord: {0}', 'Nouveau record : {0}', 'Nuovo record: {0}'),
    12: ('Stage complete!', 'Abschnitt geschafft!', '¡Fase superada!', 'Étape réussie !', 'Fase completata!'),
    13: ('Mission complete!', 'Mission erfüllt!', '¡Misión cumplida!', 'Mission accomplie !', 'Missione compiuta!'),
    14: ('All missions complete. Well done!', 'Alle Missionen erfüllt. Gut gemacht!', 'Todas las misiones cumplidas. ¡Bien hecho!', 'Toutes les missions sont accomplies. Bravo !', 'Tutte le missioni compiute. Ottimo lavoro!'),
    15: ('Reset all progress?', 'Gesamten Fortschritt löschen?', '¿Borrar todo el progreso?', 'Effacer toute la progression ?', 'Cancellare tutti i progressi?'),
    16: ('Restart this mission?', 'Mission neu starten?', '¿Reiniciar la misión?', 'Recommencer la mission ?', 'Ricominciare la missione?'),
    17: ('Start a new game? Saved progress will be lost.', 'Neues Spiel? Der Spielstand geht verloren.', '¿Partida nueva? Se perderá el progreso.', 'Nouvelle partie ? La progression sera perdue.', 'Nuova partita? I progressi andranno persi.'),
    18: ('Quit the game?', 'Spiel beenden?', '¿Salir del juego?', 'Quitter le jeu ?', 'Uscire dal gioco?'),
    19: ('Return to the main menu?', 'Zurück zum Hauptmenü?', '¿Volver al menú principal?', 'Retour au menu principal ?', 'Tornare al menu principale?'),
    20: ('Exit the game? Your progress is saved.', 'Spiel beenden? Der Fortschritt wird gespeichert.', '¿Salir? Se guardará el progreso.', 'Quitter ? La progression est sauvegardée.', 'Uscire? I progressi vengono salvati.'),
    21: ('Items: {0} of {1}', 'Gegenstände: {0} von {1}', 'Objetos: {0} de {1}', 'Objets : {0} sur {1}', 'Oggetti: {0} di {1}'),
    22: ('Off', 'Aus', 'Desactivado', 'Désactivé', 'Disattivato'),
    23: ('On', 'An', 'Activado', 'Activé', 'Attivato'),
    24: ('Locked', 'Gesperrt', 'Bloqueada', 'Verrouillée', 'Bloccata'),
    28: ('Thanks for playing.', 'Danke fürs Spielen.', 'Gracias por jugar.', "Merci d'avoir joué.", 'Grazie per aver giocato.'),
    29: ('Your squad was lost.', 'Dein Trupp ist gefallen.', 'Tu escuadra ha caído.', 'Ton escouade est tombée.', 'La tua squadra è caduta.'),
    30: ('New missions:', 'Neue Missionen:', 'Nuevas misiones:', 'Nouvelles missions :', 'Nuove missioni:'),
    31: ('New game', 'Neues Spiel', 'Partida nueva', 'Nouvelle partie', 'Nuova partita'),
    32: ('Reset', 'Zurücksetzen', 'Borrar', 'Effacer', 'Azzera'),
    33: ('Restart', 'Neustart', 'Reiniciar', 'Recommencer', 'Ricomincia'),
    34: ('Main menu', 'Hauptmenü', 'Menú principal', 'Menu principal', 'Menu principale'),
    35: ('Exit', 'Beenden', 'Salir', 'Quitter', 'Esci'),
    37: ('Continue', 'Weiter', 'Seguir', 'Continuer', 'Continua'),
    40: ('Yes', 'Ja', 'Sí', 'Oui', 'Sì'),
    41: ('No', 'Nein', 'No', 'Non', 'No'),
    43: ('Back', 'Zurück', 'Atrás', 'Retour', 'Indietro'),
    45: ('Select', 'Wählen', 'Elegir', 'Choisir', 'Scegli'),
    49: ('Resume', 'Fortsetzen', 'Reanudar', 'Reprendre', 'Riprendi'),
    52: ('More', 'Mehr', 'Más', 'Suite', 'Altro'),
    53: ('Skip', 'Überspringen', 'Omitir', 'Passer', 'Salta'),
    55: ('Menu', 'Menü', 'Menú', 'Menu', 'Menu'),
    57: ('Get game', 'Vollversion', 'Juego completo', 'Jeu complet', 'Gioco completo'),
    64: ('Play demo', 'Demo spielen', 'Jugar demo', 'Jouer la démo', 'Gioca la demo'),
    65: ('Play', 'Spielen', 'Jugar', 'Jouer', 'Gioca'),
    66: ('Restart mission', 'Mission neu starten', 'Reiniciar misión', 'Recommencer', 'Ricomincia missione'),
    67: ('Help', 'Hilfe', 'Ayuda', 'Aide', 'Aiuto'),
    68: ('Options', 'Optionen', 'Opciones', 'Options', 'Opzioni'),
    69: ('About', 'Info', 'Acerca de', 'À propos', 'Informazioni'),
    72: ('Language', 'Sprache', 'Idioma', 'Langue', 'Lingua'),
    75: ('Reverse turning', 'Drehung umkehren', 'Giro invertido', 'Rotation inversée', 'Rotazione invertita'),
    76: ('Sound', 'Ton', 'Sonido', 'Son', 'Audio'),
    80: ('Exit game', 'Spiel beenden', 'Salir del juego', 'Quitter le jeu', 'Esci dal gioco'),
    81: ('Map', 'Karte', 'Mapa', 'Carte', 'Mappa'),
    83: ('Extras', 'Extras', 'Extras', 'Bonus', 'Extra'),
    84: ('Credits', 'Mitwirkende', 'Créditos', 'Crédits', 'Riconoscimenti'),
    85: ('Tips', 'Tipps', 'Consejos', 'Astuces', 'Consigli'),
    90: ('{h}Credits|Placeholder texts and blank art, made for testing.', '{h}Mitwirkende|Platzhaltertexte und leere Grafiken zum Testen.', '{h}Créditos|Textos provisionales y gráficos vacíos para pruebas.', '{h}Crédits|Textes provisoires et images vides pour les tests.', '{h}Riconoscimenti|Testi provvisori e grafica vuota per i test.'),
    91: ('{h}Tips|Stay behind low cover. Grenade pickups refill your grenades to three.', '{h}Tipps|Bleib hinter niedriger Deckung. Granaten werden auf drei aufgefüllt.', '{h}Consejos|Quédate tras las coberturas bajas. Las granadas se recargan hasta tres.', '{h}Astuces|Reste derrière les abris bas. Les grenades se rechargent à trois.', '{h}Consigli|Resta dietro le coperture basse. Le granate si ricaricano fino a tre.'),
    92: ('Enable sound?', 'Ton einschalten?', '¿Activar el sonido?', 'Activer le son ?', "Attivare l'audio?"),
    95: ('{h}About|Version {0}|{1}|Placeholder content.', '{h}Info|Version {0}|{1}|Platzhalterinhalt.', '{h}Acerca de|Versión {0}|{1}|Contenido provisional.', '{h}À propos|Version {0}|{1}|Contenu provisoire.', '{h}Informazioni|Versione {0}|{1}|Contenuto provvisorio.'),
    96: ('Controls', 'Steuerung', 'Controles', 'Commandes', 'Comandi'),
    97: ('Goal', 'Ziel', 'Objetivo', 'Objectif', 'Obiettivo'),
    101: ('{h}Controls|Left and right turn your squad. Up walks, down backs up. Fire or 5 throws a grenade.', '{h}Steuerung|Links und rechts drehen den Trupp. Oben geht, unten weicht zurück. Feuer oder 5 wirft eine Granate.', '{h}Controles|Izquierda y derecha giran la escuadra. Arriba avanza, abajo retrocede. Fuego o 5 lanza una granada.', '{h}Commandes|Gauche et droite tournent l\'escouade. Haut avance, bas recule. Feu ou 5 lance une grenade.', '{h}Comandi|Sinistra e destra girano la squadra. Su avanza, giù indietreggia. Fuoco o 5 lancia una granata.'),
    102: ('{h}Goal|Collect every item on the map to win. If your whole squad falls, the mission fails.', '{h}Ziel|Sammle alle Gegenstände der Karte. Fällt der ganze Trupp, scheitert die Mission.', '{h}Objetivo|Recoge todos los objetos del mapa. Si cae toda la escuadra, la misión fracasa.', '{h}Objectif|Ramasse tous les objets de la carte. Si toute l\'escouade tombe, la mission échoue.', '{h}Obiettivo|Raccogli tutti gli oggetti della mappa. Se cade tutta la squadra, la missione fallisce.'),
    104: ('{h}Tips|Low cover protects your squad. Grenade pickups refill to three.|Each item you collect adds 25 points to your score.|Down backs the squad up at half speed, so it keeps facing the enemy.|Only one grenade can be in the air at a time.|Some enemies survive the first blast: throw a second grenade.|Enemies on patrol follow fixed routes. Watch them before you move.|Once every item is collected, the mission is won.|Each squad member still standing at the end adds to your score.',
          '{h}Tipps|Niedrige Deckung schützt den Trupp. Granaten werden auf drei aufgefüllt.|Jeder gesammelte Gegenstand bringt 25 Punkte.|Unten weicht der Trupp mit halber Geschwindigkeit zurück und bleibt dem Feind zugewandt.|Es kann immer nur eine Granate in der Luft sein.|Manche Gegner überstehen die erste Explosion: Wirf eine zweite Granate.|Patrouillen folgen festen Wegen. Beobachte sie, bevor du losgehst.|Sind alle Gegenstände gesammelt, ist die Mission gewonnen.|Jedes Truppmitglied, das am Ende noch steht, bringt Punkte.',
          '{h}Consejos|Las coberturas bajas protegen a la escuadra. Las granadas se recargan hasta tres.|Cada objeto recogido suma 25 puntos.|Abajo hace retroceder a la escuadra a media velocidad, sin dar la espalda al enemigo.|Solo puede haber una granada en el aire a la vez.|Algunos enemigos resisten la primera explosión: lanza otra granada.|Las patrullas siguen rutas fijas. Obsérvalas antes de moverte.|Al recoger todos los objetos, la misión está ganada.|Cada miembro de la escuadra que sigue en pie al final suma puntos.',
          "{h}Astuces|Les abris bas protègent l'escouade. Les grenades se rechargent à trois.|Chaque objet ramassé rapporte 25 points.|Bas fait reculer l'escouade à mi-vitesse, toujours face à l'ennemi.|Une seule grenade peut être en l'air à la fois.|Certains ennemis résistent à la première explosion : lance une deuxième grenade.|Les patrouilles suivent des trajets fixes. Observe-les avant de bouger.|Quand tous les objets sont ramassés, la mission est gagnée.|Chaque membre de l'escouade encore debout à la fin rapporte des points.",
          '{h}Consigli|Le coperture basse proteggono la squadra. Le granate si ricaricano fino a tre.|Ogni oggetto raccolto vale 25 punti.|Giù fa indietreggiare la squadra a metà velocità, sempre rivolta al nemico.|Può esserci una sola granata in aria alla volta.|Alcuni nemici resistono alla prima esplosione: lancia una seconda granata.|Le pattuglie seguono percorsi fissi. Osservale prima di muoverti.|Quando tutti gli oggetti sono raccolti, la missione è vinta.|Ogni membro della squadra ancora in piedi alla fine vale punti.'),
    105: ('Get the full game at:|{0}', 'Vollversion unter:|{0}', 'Juego completo en:|{0}', 'Jeu complet sur :|{0}', 'Gioco completo su:|{0}'),
    108: ('Walk with up, turn with left and right. Collect all items.', 'Oben geht, links und rechts drehen. Sammle alle Gegenstände.', 'Arriba avanza, izquierda y derecha giran. Recoge todos los objetos.', 'Haut avance, gauche et droite tournent. Ramasse tous les objets.', 'Su avanza, sinistra e destra girano. Raccogli tutti gli oggetti.'),
    124: ('Demo version', 'Demoversion', 'Versión demo', 'Version démo', 'Versione demo'),
    125: ('The demo is over.', 'Die Demo ist zu Ende.', 'La demo ha terminado.', 'La démo est terminée.', 'La demo è finita.'),
    126: ('Get the full game to continue.', 'Hol dir die Vollversion, um weiterzuspielen.', 'Consigue el juego completo para seguir.', 'Procure-toi le jeu complet pour continuer.', 'Prendi il gioco completo per continuare.'),
    127: ('The demo ends here. The full game has all 15 missions.', 'Hier endet die Demo. Die Vollversion hat alle 15 Missionen.', 'Aquí termina la demo. El juego completo tiene las 15 misiones.', 'La démo s\'arrête ici. Le jeu complet a les 15 missions.', 'La demo finisce qui. Il gioco completo ha tutte le 15 missioni.'),
    131: ('Mission {0}', 'Mission {0}', 'Misión {0}', 'Mission {0}', 'Missione {0}'),
}
SAME = {36: 35, 48: 43, 51: 35, 59: 55, 63: 37, 70: 31, 71: 37, 73: 72, 79: 34, 86: 83, 89: 35, 100: 85}
NAMES = [  # mission names, ids 132..146
    ('Outpost', 'Außenposten', 'Puesto avanzado', 'Avant-poste', 'Avamposto'),
    ('Canyon', 'Schlucht', 'Cañón', 'Canyon', 'Canyon'), ('Bridge', 'Brücke', 'Puente', 'Pont', 'Ponte'),
    ('Depot', 'Depot', 'Depósito', 'Dépôt', 'Deposito'), ('Harbour', 'Hafen', 'Puerto', 'Port', 'Porto'),
    ('Forest', 'Wald', 'Bosque', 'Forêt', 'Foresta'), ('Citadel', 'Zitadelle', 'Ciudadela', 'Citadelle', 'Cittadella'),
    ('Ruins', 'Ruinen', 'Ruinas', 'Ruines', 'Rovine'), ('Tunnels', 'Tunnel', 'Túneles', 'Tunnels', 'Gallerie'),
    ('Dunes', 'Dünen', 'Dunas', 'Dunes', 'Dune'), ('Glacier', 'Gletscher', 'Glaciar', 'Glacier', 'Ghiacciaio'),
    ('Marsh', 'Sumpf', 'Pantano', 'Marais', 'Palude'), ('Tower', 'Turm', 'Torre', 'Tour', 'Torre'),
    ('Fortress', 'Festung', 'Fortaleza', 'Forteresse', 'Fortezza'),
    ('Last Gate', 'Letztes Tor', 'Última puerta', 'Dernière porte', 'Ultima porta'),
]
BRIEF = ('{h}%s|Mission %d. Collect all items and keep your squad alive.',
         '{h}%s|Mission %d. Sammle alle Gegenstände und halte deinen Trupp am Leben.',
         '{h}%s|Misión %d. Recoge todos los objetos y mantén viva a tu escuadra.',
         '{h}%s|Mission %d. Ramasse tous les objets et garde ton escouade en vie.',
         '{h}%s|Missione %d. Raccogli tutti gli oggetti e tieni in vita la squadra.')


def texts(lang):
    k = LANGS.index(lang)
    out = [UNUSED[lang]] * 147
    for i, v in T.items(): out[i] = v[k]
    for i, j in SAME.items(): out[i] = T[j][k]
    for m, name in enumerate(NAMES):
        out[132 + m] = name[k]
        out[109 + m] = BRIEF[k] % (name[k], m + 1)
    return out


def java_utf(s):
    """DataOutputStream.writeUTF body: modified UTF-8 (the reader uses readUTF)."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80: b.append(c)
        elif c < 0x800: b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else: b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return u16(len(b)) + bytes(b)


def write_strings():
    for lang in LANGS:
        data = b'\0\0\0' + u16(147)
        for i, s in enumerate(texts(lang)):
            body = java_utf(s)
            data += u16(i) + u16(len(body)) + body     # length field = utflen + 2
        write('swcw' + lang, data)


# ---------------------------------------------------------------- /$check: text-fit check list
# id, item count, then per item: kind (0 line, 1 wrapped, 2 long text box), layout id (16 label
# box, 25 and 35 the two text-box rects, 38 title banner, 0 unbounded), font, and for kind != 0
# one more byte.
def write_check():
    items = {}
    for i in [101, 102, 104]: items[i] = [(2, 35), (2, 25)]
    for i in [90, 91, 95, 105, 127]: items[i] = [(2, 35)]
    for i in [9, 10, 11, 12, 13, 14, 21, 30, 108] + list(range(109, 124)): items[i] = [(2, 25)]
    for i in [15, 16, 17, 18, 19, 20, 92]: items[i] = [(1, 0)]
    for i in [31, 32, 33, 34, 35, 36]: items[i] = [(1, 35)]
    items[124] = [(0, 38)]
    for i in [22, 23, 24, 96, 97, 100, 131, 64, 65, 67, 68, 69, 73, 75, 76, 83, 84, 85] + \
            [c + 37 for c in range(63) if T1[c] == 2] + list(range(132, 147)):
        items[i] = [(0, 16)]
    data = b''
    for i in sorted(items):
        data += s16(i) + s8(len(items[i]))
        for kind, layout in items[i]:
            data += s8(kind) + u8(layout) + s8(1) + (u8(0) if kind else b'')
    write('$check', data + s16(-1))


# ---------------------------------------------------------------- /outfits and /images: frames
PALETTE = [(0, 0, 0), (96, 96, 96), (112, 112, 104), (40, 80, 200), (200, 40, 40), (230, 200, 40),
           (240, 240, 240), (230, 140, 30), (30, 30, 30), (60, 130, 60), (150, 150, 170)]
# index 0 is transparent in the PNG the game builds (one tRNS entry)
def frame_spec(f):
    """(width, height, anchor, colour) of frame f, from where the code draws it."""
    if 24 <= f <= 59:                       # map tiles, 3 themes + special: base + 0..8
        part = (f - 24) % 9
        colour = {1: 1, 2: 2, 3: 2, 4: 2, 5: 9}.get(part, 0)   # 0, 6, 7, 8: wall edges
        return 24, 24, 20, colour
    return {0: (8, 8, 10, 10), 1: (16, 16, 3, 10), 2: (1, 1, 3, 0), 3: (63, 63, 17, 10),
            4: (95, 25, 17, 10), 9: (8, 8, 3, 5), 10: (8, 8, 3, 6), 11: (14, 14, 3, 10),
            12: (12, 12, 3, 5), 13: (12, 6, 3, 8), 19: (12, 20, 33, 4), 20: (12, 20, 33, 4),
            21: (16, 16, 3, 5), 22: (8, 8, 3, 7), 23: (4, 4, 3, 6), 60: (13, 13, 3, 10),
            61: (30, 30, 20, 5), 62: (14, 14, 20, 7)}.get(f, (12, 20, 33, 3) if 14 <= f <= 18 else (1, 1, 20, 0))


def write_frames():
    outfits = b'\0\0\0' + u16(63)
    outfits += b''.join(u8(0) + u16(i) for i in range(63))     # orientation 0, own pixel block
    outfits += u16(63) + u8(0)
    images = b'\0' * 5
    for f in range(63):
        w, h, anchor, colour = frame_spec(f)
        # head: palette, anchor, duration, dx, dy, tile w, tile h; no slots; one image
        outfits += u16(0) + u8(anchor) + bytes(5) + u8(0) + u16(1) + u16(f)
        images += u16(w) + u16(h) + bytes([colour]) * (w * h)
    outfits += u16(1) + u16(len(PALETTE)) + b''.join(bytes(c) for c in PALETTE)
    write('outfits', outfits)
    write('images', images)


# ---------------------------------------------------------------- /audio: sound table and MIDI
def midi(notes, program, step=48):
    def vlq(n):
        b = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            b.insert(0, 0x80 | n & 0x7F)
        return bytes(b)
    trk = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0' + bytes([0xC0, program])
    for n in notes:
        trk += b'\0' + bytes([0x90, n, 100]) + vlq(step) + bytes([0x80, n, 64])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + u32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + u32(len(trk)) + trk

# track: (looping, priority, notes, program); channel 1, type 1 (audio/midi), own data
TRACKS = {0: (True, 1, [60, 64, 67, 72, 67, 64], 0), 2: (True, 2, [48, 55, 48, 53, 48, 55, 50, 43], 33),
          5: (False, 3, [67, 63, 60, 55], 56), 7: (False, 3, [60, 64, 67, 72], 56)}


def write_audio():
    count = max(TRACKS) + 1
    data = b'\0\0\0' + u8(count)
    for i in range(count):
        if i not in TRACKS:
            data += u8(0)
            continue
        loop, prio, notes, program = TRACKS[i]
        blob = midi(notes, program)
        data += u8(1) + u8(loop) + u8(1) + u8(1) + u8(prio) + u8(0) + s8(-1) + u32(len(blob)) + blob
    write('audio', data)


# ---------------------------------------------------------------- /levels
GROUPS = [5, 5, 5]          # missions per group (theme)
W, H = 12, 9
# Enemy tiles 31 and 43 only: 43 spawns as kind 31 with flag 128. Kinds 32-34 make groups of type 2-4,
# which a spawn puts in state type + 1, while the update moves and fires only for state 2 and
# renderGame draws unit kinds 0 and 1 only: such enemies stood unseen, still and out of the fight.
ENEMIES = [31, 43, 31, 43, 31]


def stage(m):
    show = bytearray(W * H)                  # 0 floor, 25 wall, 24 low cover, 1/3/4 floor variants
    obj = bytearray(W * H)
    def put(layer, x, y, v): layer[y * W + x] = v
    for x in range(W):
        put(show, x, 0, 25); put(show, x, H - 1, 25)
    for y in range(H):
        put(show, 0, y, 25); put(show, W - 1, y, 25)
    for y in range(2, 2 + m % 4): put(show, 5, y, 25)          # an inner wall, longer by mission
    put(show, 4, 5, 24); put(show, 6, 6, 24)                    # low cover
    put(show, 2, 2, 1); put(show, 3, 6, 3); put(show, 8, 4, 4)  # floor variants
    put(obj, 2, 4, 1)                                           # player start
    for x, y in [(3, 1), (9, 1), (10, 4), (9, 7), (4, 7), (7, 4)]: put(obj, x, y, 42)   # items
    put(obj, 2, 6, 25)                                          # grenade pickup
    kinds = [ENEMIES[m % 5]] + ([ENEMIES[(m + 2) % 5]] if m >= 5 else []) + ([31] if m >= 10 else [])
    for (x, y), k in zip([(9, 3), (8, 6), (6, 2)], kinds): put(obj, x, y, k)
    for x, y, arrow in [(7, 2, 6), (10, 2, 8), (10, 6, 10), (7, 6, 12)]: put(obj, x, y, arrow)  # patrol: E S W N
    return bytes([W, H]) + bytes(show) + bytes(obj)


def write_levels():
    meta = bytes([len(GROUPS), MISSIONS, MISSIONS]) + bytes(MISSIONS)   # one stage per mission, phase 0
    meta += bytes(GROUPS) + bytes([1] * MISSIONS) + bytes(range(MISSIONS))
    meta += b''.join(u32(0 if m == 0 else 1 << (m - 1)) for m in range(MISSIONS))  # needs mission m-1
    data = u16(len(meta)) + meta
    for m in range(MISSIONS):
        s = stage(m)
        data += u16(len(s)) + s
    write('levels', data + u16(0))


# ---------------------------------------------------------------- PNG placeholders
def png(w, h, rgb):
    def chunk(kind, body):
        return u32(len(body)) + kind + body + u32(zlib.crc32(kind + body) & 0xFFFFFFFF)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write_pngs():
    for i, rgb in enumerate([(220, 220, 220), (200, 200, 210), (180, 190, 200)]):
        write('splash%d.png' % (i + 1), png(240, 320, rgb))
    write('title.png', png(112, 64, (90, 110, 150)))


# ================================================================ read-back, as the Java reads
def read(name):
    with open(os.path.join(OUT, name), 'rb') as f:
        return f.read()


class Stream:   # DataInputStream
    def __init__(self, data): self.d, self.p = data, 0
    def take(self, n):
        if self.p + n > len(self.d): raise EOFError(self.p)
        self.p += n
        return self.d[self.p - n:self.p]
    def ub(self): return self.take(1)[0]
    def sb(self): return struct.unpack('>b', self.take(1))[0]
    def us(self): return struct.unpack('>H', self.take(2))[0]
    def ss(self): return struct.unpack('>h', self.take(2))[0]
    def si(self): return struct.unpack('>i', self.take(4))[0]
    def skip(self, n): self.p = min(self.p + n, len(self.d))
    def utf(self):
        n = self.us()
        b, s, i = self.take(n), '', 0
        while i < n:
            c = b[i]
            if c < 0x80: s += chr(c); i += 1
            elif c >> 5 == 6: s += chr((c & 0x1F) << 6 | b[i + 1] & 0x3F); i += 2
            else: s += chr((c & 0x0F) << 12 | (b[i + 1] & 0x3F) << 6 | b[i + 2] & 0x3F); i += 3
        return s


def check_db():
    meta, db = read('dbmeta'), read('db')
    assert len(meta) <= 19408 and len(db) <= 19408
    n, extra, off = meta[3], meta[4], 5               # newStartApp (.12)
    widths, rows = [], []
    for _ in range(n + extra):
        k = meta[off]; widths.append(list(struct.unpack('>%db' % k, meta[off + 1:off + 1 + k])))
        rows.append(struct.unpack('>H', meta[off + 1 + k:off + 3 + k])[0]); off += 3 + k
    data, pos = [], 4
    for _ in range(n):
        ln = struct.unpack('>H', db[pos:pos + 2])[0]; data.append(db[pos + 2:pos + 2 + ln]); pos += ln + 2
    assert off == len(meta) and pos == len(db) and n >= 9 and extra == 0

    def bits(t, row, col):                            # readBits (.4)
        ptr = sum(rows[t] * widths[t][c] for c in range(col)) + widths[t][col] * row
        res = 0
        for c in range(widths[t][col]):
            b = data[t][ptr + c]
            res = res << 8 | (b if c else (b - 256 if b > 127 else b))
        return res
    for t in range(n):
        assert len(data[t]) == rows[t] * sum(widths[t]), t
    return bits, rows


# The cells each screen offers: newStartApp's dialogLines patch (.12).
DIALOG = {1: [8, 14, 26, 27, 28, 30, 31, 32, 49, 52], 4: [11], 7: [11], 48: [11], 66: [11], 68: [11],
          70: [11], 8: [8, 11, 35, 38, 39], 13: [8, 11, 33, 34], 17: [6, 8], 22: [22],
          23: [8, 11, 12, 29, 30, 38, 39, 42, 43, 44], 33: [6, 18], 40: [63, 64], 41: [0, 16],
          53: [11, 20], 58: [14], 64: [8, 11, 47, 48]}
for _s in (2, 5, 10, 18, 24, 38, 39, 59): DIALOG[_s] = [8, 11]
for _s in (11, 19, 26, 27, 28, 49, 56, 63): DIALOG[_s] = [3, 4]
for _s in (30, 31, 32, 35, 43, 55, 57): DIALOG[_s] = [0]


def check_flow(bits, rows, strings, tracks):
    def entry(s, cmd):                                # findLevelEntry (.9)
        key = signed32(s | (cmd & 0xFFFF) << 16)
        for i in range(rows[4]):
            if bits(4, i, 0) == key: return bits(4, i, 1)
        return 0
    seen, todo = set(), [42]
    def result(r, frm):
        if r >= 72:                                   # conditional list (processResult, .8)
            rec = bits(2, r - 72, 0)
            while True:
                e = bits(3, rec, 0) & 0xFFFFFFFF
                result(e >> 16, frm)
                if e & 0xFF in (0, 10): break         # always passes: the list ends here
                rec += 1
        elif r > 0 and r not in seen:
            seen.add(r); todo.append(40 if r == 52 else r)
    while todo:
        s = todo.pop()
        s = 52 if s == 40 else s
        seen.add(s)
        w0, w1, w2 = (bits(0, s, c) for c in range(3))
        music = w1 >> 8 & 0xFF
        assert music == 255 or music in tracks, (s, music)
        if w2 & 0xFF == 1:
            assert w2 >> 8 & 0xFF <= 3
            if w2 >> 16 & 0xFF: assert strings[(w2 >> 16 & 0xFF) + 89]
        cells = DIALOG.get(s, [])
        assert sum(bits(1, c, 0) == 2 for c in cells) <= 16
        for c in cells:
            assert 0 <= bits(1, c, 0) <= 5, (s, c)
            assert c >= 63 or strings[c + 37]
        for i in range(rows[4]):
            key = bits(4, i, 0)
            if key & 0xFFFF == s: result(bits(4, i, 1) >> 16, s)
    for i in range(rows[4]):                          # every mapped screen is reachable
        assert bits(4, i, 0) & 0xFFFF in seen, bits(4, i, 0) & 0xFFFF
    return seen


def check_strings():
    sets = {}
    for lang in LANGS:
        s = Stream(read('swcw' + lang))
        s.take(3); count = s.us(); offsets = {}; off = 5       # loadStringTable (.2)
        for _ in range(count):
            i = s.us(); off += 2; offsets[i] = off
            ln = s.us(); s.skip(ln); off += ln + 2
        assert s.p == len(s.d) and all(i < 147 for i in offsets)
        ids = sorted(offsets)
        assert ids == sorted(offsets, key=offsets.get)          # ascending ids, ascending offsets
        s, moved, got = Stream(s.d), 0, []                      # isSelectable (.2)
        for i in ids:
            s.skip(offsets[i] - moved); ln = s.us(); got.append(s.utf())
            assert s.p == offsets[i] + 2 + ln
            moved = offsets[i] + 2 + ln
        assert got == texts(lang)
        for t in got:
            assert t.count('{') == t.count('}') and (not t.startswith('{') or '}' in t)
        sets[lang] = ids
    assert all(v == sets['en'] for v in sets.values())
    return texts('en')


def check_frames():
    s = Stream(read('outfits'))                       # loadOutfits (.2)
    s.take(3); n = s.us(); keys = []
    for _ in range(n):
        h = s.take(3); keys.append(h[1] << 8 | h[2])
    frames = s.us(); s.ub(); heads = []
    assert frames == 63
    for f in range(frames):
        head = s.take(8); slots = s.ub(); s.take(4 * slots); pairs = s.us()
        refs = [s.us() for _ in range(pairs)]
        assert pairs >= 1 and all(r < n for r in refs) and (slots == 0 or head[3])
        assert head[2] in (0, 3, 10, 17, 20, 33)
        heads.append((head, refs))
    palettes = [s.take(s.us() * 3) for _ in range(s.us())]
    assert s.p == len(s.d)
    img = Stream(read('images')); img.take(5)         # loadNextFrame (.3), every image needed
    for i in range(n):
        if i == 0 or keys[i] != keys[i - 1]:
            w, h = img.us(), img.us(); px = img.take(w * h)
        pal = palettes[[hd[0][0] << 8 | hd[0][1] for hd in heads if i in hd[1]][-1]]
        assert w * h <= 19408 and 93 + len(pal) + w * h + h <= 15369 and max(px) < len(pal) // 3
        f = [k for k, hd in enumerate(heads) if i in hd[1]][0]
        assert (w, h) == frame_spec(f)[:2]
    assert img.p == len(img.d)


def check_audio():
    s = Stream(read('audio')); s.take(3); count = s.ub(); tracks = {}; off = 4   # loadSoundTable
    assert count <= 20
    for i in range(count):
        off += 1
        if not s.ub(): continue
        loop, chan, kind, prio, _, share = s.ub(), s.ub(), s.ub(), s.ub(), s.ub(), s.sb()
        off += 6
        assert share == -1 and chan == 1 and kind == 1
        tracks[i] = off
        ln = s.si(); s.skip(ln); off += ln + 4
    assert s.p == len(s.d)
    s, moved = Stream(s.d), 0
    for i, off in sorted(tracks.items()):              # readSoundData (forward only)
        s.skip(off - moved); ln = s.si(); blob = s.take(ln); moved = off + 4 + ln
        assert blob[:4] == b'MThd' and blob[14:18] == b'MTrk'
    return tracks


def check_levels(bits):
    raw = read('levels')
    def entry(k):                                      # readEntryCount (.2)
        s = Stream(raw); size = s.us(); i = 0
        while size > 0:
            if i == k: return s.take(size)
            s.skip(size); size = s.us(); i += 1
        raise KeyError(k)
    d = entry(0)                                       # load step 1 (.11)
    g, m, st = struct.unpack('>bbb', d[:3]); p = 3 + st
    groups = list(d[p:p + g]); p += g
    per = list(d[p:p + m]); p += m
    first = list(d[p:p + m]); p += m
    masks = [struct.unpack('>i', d[p + 4 * k:p + 4 * k + 4])[0] for k in range(m)]
    assert g >= 3 and m <= 15 and sum(groups) == m and sum(per) == st and len(d) == p + 4 * m
    assert first == [sum(per[:k]) for k in range(m)] and masks[0] == 0
    for k in range(st):                                # loadLevel (GameMidlet)
        e = entry(k + 1); w, h = e[0], e[1]
        assert w * h <= 986 and len(e) == 2 + 2 * w * h
        obj = e[2 + w * h:]
        assert obj.count(1) == 1 and obj.count(42) >= 1
    for k in range(m):
        assert (bits(8, k, 0) + 128) * 100 == SILVER and (bits(8, k, 1) + 128) * 100 == GOLD


def check_list():
    s = Stream(read('$check')); i = s.ss(); n = 0      # buildReport (.2)
    while i != -1:
        for _ in range(s.sb()):
            kind = s.sb(); s.ub(); assert 0 <= s.sb() <= 2
            if kind: s.sb()
        i = s.ss(); n += 1
    assert s.p == len(s.d)
    return n


def check_png(name):
    d = read(name); p, idat = 8, b''
    assert d[:8] == b'\x89PNG\r\n\x1a\n'
    while p < len(d):
        ln = struct.unpack('>I', d[p:p + 4])[0]; kind = d[p + 4:p + 8]
        assert zlib.crc32(d[p + 4:p + 8 + ln]) & 0xFFFFFFFF == struct.unpack('>I', d[p + 8 + ln:p + 12 + ln])[0]
        if kind == b'IDAT': idat += d[p + 8:p + 8 + ln]
        p += 12 + ln
    w, h = struct.unpack('>II', d[16:24])
    assert len(zlib.decompress(idat)) == (3 * w + 1) * h


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_db(); write_strings(); write_check(); write_frames(); write_audio(); write_levels(); write_pngs()
    bits, rows = check_db()
    strings = check_strings()
    check_frames()
    tracks = check_audio()
    screens = check_flow(bits, rows, strings, tracks)
    check_levels(bits)
    entries = check_list()
    for name in ['splash1.png', 'splash2.png', 'splash3.png', 'title.png']: check_png(name)
    print('ok: %d tables, %d commands, %d lists, screens %s, %d $check ids, tracks %s'
          % (len(rows), rows[4], len(LISTS), sorted(screens), entries, sorted(tracks)))
