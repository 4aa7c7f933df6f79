package test.mythology;

/**
 * One search row: a story's id and text, and the name of its category.
 */
public class Product {
    int id_story;
    String name;
    String category;

    Product(int id_story, String name, String category) {
        this.id_story = id_story;
        this.name = name;
        this.category = category;
    }
}
