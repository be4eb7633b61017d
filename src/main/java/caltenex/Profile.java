package caltenex;

/**
 * The default values are also what fills empty save slots and what loadSetting returns when a read
 * fails.
 */
class Profile {
    // имя пользователя
    String name = "пусто";

    // уровень пользователя
    int level = 1;
}
