// Stand-in server for the Brarevik plug-in, written for this project (not Paper's code).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

/** A trading mob (20 health): villagers and wandering traders keep a list of trades. */
public abstract class StandinAbstractVillager extends StandinLivingEntity implements Merchant {
    private final List<MerchantRecipe> recipes = new ArrayList<>();

    protected StandinAbstractVillager(StandinWorld world, Location location) { super(world, location, 20); }

    @Override public double getEyeHeight() { return 1.62; }
    @Override public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes.clear();
        this.recipes.addAll(recipes);
    }
}
